package app.prirera.live

import android.os.Environment
import app.prirera.live.data.AppSettings
import app.prirera.live.ingest.FolderWatcher
import app.prirera.live.web.WebAppActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as a run rather than a test: `mvn test -Dtest=StartApp -Dseconds=120`.
 * The app, its activity and its service come up on their default ports (FTP 2121, share page
 * 8080) and stay for the given seconds, printing what the activity pushes to the page.
 * Each AppSettings field may be given as a -D property of its name (-DwifiCameraOn=true
 * -DwifiCameraHost=127.0.0.1, -DwatchFolderOn=true, ...), saved as the Settings screen saves it;
 * -DusbCamera=<port> plugs in the camera stand-in that runs in its USB mode on that port.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "60").toLong()
        val wanted = fromProperties(PrireraApp.graph.settings.current)
        // What the user or the system would have given: the camera's Wi-Fi joined, photo access allowed.
        if (wanted.wifiCameraOn) Booth.joinWifi()
        if (wanted.watchFolderOn) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FolderWatcher.permission)
        val booth = Booth { wanted }
        val page = booth.openPage()
        println("App page served from: ${page?.responseHeaders?.get("X-Prirera-Page")}")
        booth.bridge.ready()
        println("Booth Hub is running for $seconds s: FTP on port ${wanted.ftpPort}, " +
            "share page on port ${wanted.httpPort}, page ${WebAppActivity.ORIGIN}/app/")
        if (wanted.watchFolderOn) for (dir in listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES)) {
            val folder = File(Environment.getExternalStoragePublicDirectory(dir), wanted.watchFolder.trim().ifEmpty { "SnapBridge" })
            println("Watching for new shots: ${folder.apply { mkdirs() }}")
        }
        System.getProperty("usbCamera")?.let {
            LoopbackUsbConnection.port = it.toInt()
            booth.answerUsbPermission(booth.plugUsbCamera(), granted = true)
        }
        var shown = 0
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            booth.pump(100)
            while (shown < booth.js.size) println("to the page: ${booth.js[shown++]}")
            Thread.sleep(100)
        }
        booth.stop()
    }

    /** What the Settings screen would have saved: each field given as a -D property of its name. */
    private fun fromProperties(s: AppSettings): AppSettings {
        fun p(name: String): String? = System.getProperty(name)
        return s.copy(
            ftpPort = p("ftpPort")?.toInt() ?: s.ftpPort,
            ftpUser = p("ftpUser") ?: s.ftpUser,
            ftpPass = p("ftpPass") ?: s.ftpPass,
            httpPort = p("httpPort")?.toInt() ?: s.httpPort,
            autoNextWhenFull = p("autoNextWhenFull")?.toBoolean() ?: s.autoNextWhenFull,
            stripTwoUp = p("stripTwoUp")?.toBoolean() ?: s.stripTwoUp,
            saveOriginalsToGallery = p("saveOriginalsToGallery")?.toBoolean() ?: s.saveOriginalsToGallery,
            activeTemplateId = p("activeTemplateId") ?: s.activeTemplateId,
            watchFolderOn = p("watchFolderOn")?.toBoolean() ?: s.watchFolderOn,
            watchFolder = p("watchFolder") ?: s.watchFolder,
            wifiCameraOn = p("wifiCameraOn")?.toBoolean() ?: s.wifiCameraOn,
            wifiCameraHost = p("wifiCameraHost") ?: s.wifiCameraHost,
        )
    }
}
