/*
 * Holds the app configuration as one immutable value, where each field left unset takes its
 * default.
 */
package app.prirera.live.data

/**
 * Being a data class, a changed setting is made with copy, which keeps every other field.
 */
data class AppSettings(
    val ftpPort: Int = 2121,
    val ftpUser: String = "prirera",
    val ftpPass: String = "prirera",
    val httpPort: Int = 8080,
    val autoNextWhenFull: Boolean = false,
    val stripTwoUp: Boolean = true,
    val saveOriginalsToGallery: Boolean = true,
    val activeTemplateId: String? = null,
    val watchFolderOn: Boolean = false,
    val watchFolder: String = "SnapBridge",
    val wifiCameraOn: Boolean = false,
    val wifiCameraHost: String = "",
)
