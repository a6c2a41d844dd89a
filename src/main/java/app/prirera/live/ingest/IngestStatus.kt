package app.prirera.live.ingest

/** Snapshot of the ingest sources' state (FTP, USB, Wi-Fi camera, watched folder). */
data class IngestStatus(
    val ftpRunning: Boolean = false,
    val ftpError: String? = null,
    val usbCamera: String? = null,   // camera connected over USB, null when none
    val usbMessage: String? = null,  // USB status line
    val usbLive: Boolean = false,
    val usbLiveOn: Boolean = false,
    val usbShutter: Boolean = false,
    val cameraVia: String? = null,   // link the camera was found on, null when none
    val wifiCamera: String? = null,  // camera found on the network, null when none
    val lastEvent: String? = null,   // newest camera event
    val folderWatch: String? = null, // watched-folder state
    val folderOk: Boolean = false,
)
