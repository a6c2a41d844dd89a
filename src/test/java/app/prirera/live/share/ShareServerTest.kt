/*
 * Starts a booth on free FTP and HTTP ports, writes a small JPEG into its renders folder, then
 * speaks raw HTTP/1.1 to the share server over loopback. It checks the index page, the photo page
 * that the share link points at, the image bytes and a HEAD reply, rejected paths and methods, and
 * finally the FTP addresses in the page bridge's status. http opens a fresh socket for each
 * request and reads until the server closes it, which the Connection: close header asks for.
 * Answer then splits that raw reply into header text and body.
 */
package app.prirera.live.share

import android.graphics.Bitmap
import app.prirera.live.Booth
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guest share pages, fetched over loopback from the server that IngestService starts. */
@RunWith(RobolectricTestRunner::class)
class ShareServerTest {
    private class Answer(val head: String, val body: ByteArray) {
        /**
         * The status line reads like "HTTP/1.1 200 OK", so the second space-separated token is the
         * numeric code.
         */
        val code get() = head.split(' ')[1].toInt()
        /**
         * Header names match case-insensitively; the value after the first colon is trimmed, and a
         * missing header gives null.
         */
        fun header(name: String) = head.lines().firstOrNull { it.startsWith("$name:", true) }?.substringAfter(':')?.trim()
    }

    private fun http(port: Int, method: String, path: String): Answer = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 10_000
        s.getOutputStream().write("$method $path HTTP/1.1\r\nHost: booth\r\nConnection: close\r\n\r\n".toByteArray())
        val all = s.getInputStream().readBytes()
        // ISO-8859-1 maps each byte to exactly one char, so the index of the blank line is also
        // the byte offset into all.
        val split = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        Answer(String(all, 0, split, Charsets.ISO_8859_1), all.copyOfRange(split + 4, all.size))
    }

    @Test
    fun guestOpensPhotoPageAndImage() {
        val port = Booth.freePort()
        val booth = Booth { it.copy(ftpPort = Booth.freePort(), httpPort = port) }
        try {
            val id = "20250101-120000-abcd"
            val jpeg = File(booth.graph.storage.renders, "$id.jpg").apply {
                outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }.readBytes()

            assertTrue(String(http(port, "GET", "/").body).contains("Scan the QR code"))
            // The link carries this machine's address; the same path is fetched over loopback.
            val link = URI(booth.graph.shareServer.urlFor(id)!!)
            // The link's host must be the address NetUtils picks for this machine, while the
            // request itself still goes to 127.0.0.1.
            assertEquals(NetUtils.bestIpv4() to port, link.host to link.port)
            val page = http(port, "GET", link.path)
            assertEquals(200, page.code)
            assertTrue(String(page.body).contains("<img src=\"/i/$id.jpg\""))

            val img = http(port, "GET", "/i/$id.jpg")
            assertEquals("image/jpeg", img.header("Content-Type"))
            assertArrayEquals(jpeg, img.body)
            val head = http(port, "HEAD", "/i/$id.jpg")
            assertEquals(200 to jpeg.size.toString(), head.code to head.header("Content-Length"))
            assertEquals(0, head.body.size)

            // An unknown id, a missing image, parent-directory segments on both routes and an
            // unknown route must each get 404.
            for (p in listOf("/p/20250101-000000-none", "/i/nope.jpg", "/p/../x", "/i/../x.jpg", "/other"))
                assertEquals(p, 404, http(port, "GET", p).code)
            // The image route rejects POST with 405 rather than 404.
            assertEquals(405, http(port, "POST", "/i/$id.jpg").code)

            // The page's status lists this machine's network addresses.
            booth.openPage()
            val ips = JSONObject(booth.bridge.status()).getJSONObject("ftp").getJSONArray("ips")
            // Expected set: IPv4 addresses of every interface that is up and not loopback,
            // compared as sets so order and duplicates don't matter.
            val expected = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { n -> n.inetAddresses.toList().filterIsInstance<Inet4Address>().map { it.hostAddress } }
            assertEquals(expected.toSet(), (0 until ips.length()).map { ips.getString(it) }.toSet())
        } finally { booth.stop() }
    }
}
