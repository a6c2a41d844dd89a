/*
 * Keeps user settings in a private SharedPreferences file and mirrors them in a StateFlow. Values
 * are read once at construction. After that, update transforms the current snapshot, writes every
 * key back and publishes the result, so current and state hold the result of the latest update
 * call.
 */
package app.prirera.live.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** User-tunable settings, persisted in SharedPreferences and exposed as a flow. */
class Settings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Declared after prefs because read() uses prefs during construction; moving this above prefs
     * would read a field that is not yet initialized.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<AppSettings> = _state
    val current: AppSettings get() = _state.value

    /**
     * Synchronized so that each caller's change function sees the previous caller's result, and no
     * change is lost between reading and publishing.
     */
    @Synchronized
    fun update(change: (AppSettings) -> AppSettings) {
        val next = change(_state.value)
        // Every key is written on each call. apply() persists asynchronously, so the flow below is
        // updated before the disk write finishes.
        prefs.edit()
            .putInt("ftpPort", next.ftpPort)
            .putString("ftpUser", next.ftpUser)
            .putString("ftpPass", next.ftpPass)
            .putInt("httpPort", next.httpPort)
            .putBoolean("autoNextWhenFull", next.autoNextWhenFull)
            .putBoolean("stripTwoUp", next.stripTwoUp)
            .putBoolean("saveOriginalsToGallery", next.saveOriginalsToGallery)
            .putString("activeTemplateId", next.activeTemplateId)
            .putBoolean("watchFolderOn", next.watchFolderOn)
            .putString("watchFolder", next.watchFolder)
            .putBoolean("wifiCameraOn", next.wifiCameraOn)
            .putString("wifiCameraHost", next.wifiCameraHost)
            .apply()
        _state.value = next
    }

    private fun read(): AppSettings {
        // Defaults come from a fresh AppSettings. String keys fall back to it again on null,
        // except activeTemplateId, which stays null when it is absent.
        val d = AppSettings()
        return AppSettings(
            ftpPort = prefs.getInt("ftpPort", d.ftpPort),
            ftpUser = prefs.getString("ftpUser", d.ftpUser) ?: d.ftpUser,
            ftpPass = prefs.getString("ftpPass", d.ftpPass) ?: d.ftpPass,
            httpPort = prefs.getInt("httpPort", d.httpPort),
            autoNextWhenFull = prefs.getBoolean("autoNextWhenFull", d.autoNextWhenFull),
            stripTwoUp = prefs.getBoolean("stripTwoUp", d.stripTwoUp),
            saveOriginalsToGallery = prefs.getBoolean("saveOriginalsToGallery", d.saveOriginalsToGallery),
            activeTemplateId = prefs.getString("activeTemplateId", null),
            watchFolderOn = prefs.getBoolean("watchFolderOn", d.watchFolderOn),
            watchFolder = prefs.getString("watchFolder", d.watchFolder) ?: d.watchFolder,
            wifiCameraOn = prefs.getBoolean("wifiCameraOn", d.wifiCameraOn),
            wifiCameraHost = prefs.getString("wifiCameraHost", d.wifiCameraHost) ?: d.wifiCameraHost,
        )
    }
}
