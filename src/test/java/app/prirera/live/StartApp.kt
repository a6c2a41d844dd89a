package app.prirera.live

import app.prirera.live.web.WebAppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, as a run rather than a test: `mvn test -Dtest=StartApp -Dseconds=120`.
 * The app, its activity and its service come up on their default ports (FTP 2121, share page
 * 8080) and stay for the given seconds, printing what the activity pushes to the page.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "60").toLong()
        val booth = Booth()
        val page = booth.openPage()
        println("App page served from: ${page?.responseHeaders?.get("X-Prirera-Page")}")
        booth.bridge.ready()
        println("Booth Hub is running for $seconds s: FTP on port ${booth.graph.settings.current.ftpPort}, " +
            "share page on port ${booth.graph.settings.current.httpPort}, page ${WebAppActivity.ORIGIN}/app/")
        var shown = 0
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            booth.pump(100)
            while (shown < booth.js.size) println("to the page: ${booth.js[shown++]}")
            Thread.sleep(100)
        }
        booth.stop()
    }
}
