/*
 * Produces the HTML for the app page by trying the live site first, then the copy stored in app
 * files, then the asset bundled with the app. A good live response also replaces the stored copy.
 * The returned response carries a header naming which of the three sources was used.
 */
package app.prirera.live.web

import android.content.Context
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Serves the app page: the live site, else the last good saved copy, else the
 * bundled copy (`web/index.html`).  A good live copy is saved for next time.
 */
object OfflinePage {
    private const val TAG = "OfflinePage"
    private const val APP_URL = "https://photo-kiosk.example/app/"

    @Throws(IOException::class)
    fun serve(ctx: Context, url: String): WebResourceResponse {
        val cache = File(ctx.filesDir, "web/index.html")
        // Any failure in the live fetch, including timeouts and errors while saving, falls through
        // to the stored copy.
        try {
            val c = URL(APP_URL).openConnection() as HttpURLConnection
            c.connectTimeout = 3000
            c.readTimeout = 6000
            c.useCaches = false
            c.setRequestProperty("Accept", "text/html")
            val body = try {
                // Only a 200 response with an HTML content type counts; error codes and other
                // types give null.
                if (c.responseCode == 200 && c.contentType.orEmpty().startsWith("text/html")) {
                    c.inputStream.use { it.readBytes() }
                } else null
            } finally {
                c.disconnect()
            }
            // Bodies of 1000 bytes or fewer are not treated as a real page and never replace the
            // stored copy.
            if (body != null && body.size > 1000) {
                cache.parentFile?.mkdirs()
                // Written to a side file first and then renamed over the stored page.
                val tmp = File("${cache.path}.tmp")
                tmp.writeBytes(body) // atomic-ish: never leave a half page behind
                tmp.renameTo(cache)
                return page(body, "live")
            }
        } catch (e: Exception) {
            Log.i(TAG, "Live site not reachable (${e.javaClass.simpleName}); using the saved copy")
        }
        if (cache.exists()) return page(cache.readBytes(), "saved")
        // Throws IOException if the asset is missing, which serve declares.
        val bundled = ctx.assets.open("web/index.html").use { it.readBytes() }
        return page(bundled, "built-in")
    }

    /**
     * no-store keeps the WebView from caching the page; X-Prirera-Page reports live, saved or
     * built-in.
     */
    private fun page(bytes: ByteArray, from: String): WebResourceResponse =
        WebResourceResponse(
            "text/html", "utf-8", 200, "OK",
            mapOf("Cache-Control" to "no-store", "X-Prirera-Page" to from),
            ByteArrayInputStream(bytes),
        )
}
