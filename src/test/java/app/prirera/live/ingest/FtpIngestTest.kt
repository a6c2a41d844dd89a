/*
 * Runs a real FTP control session over loopback against the FTP server that a Booth starts, and
 * checks that uploads become photos. The inner Ftp class sends one command line, reads the whole
 * reply and parses PASV/EPSV replies to open data sockets. Active mode is tested with a local
 * ServerSocket that the server connects back to. After QUIT the tests wait for the photos flow and
 * the page's JS pushes, because ingestion finishes after the transfer ends.
 */
package app.prirera.live.ingest

import android.graphics.Bitmap
import app.prirera.live.Booth
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A camera's FTP session on loopback against the server that IngestService starts. */
@RunWith(RobolectricTestRunner::class)
class FtpIngestTest {
    private val loop: InetAddress = InetAddress.getByName("127.0.0.1")
    /**
     * One small JPEG is used for every upload, so the stored files can be compared byte for byte.
     */
    private val jpeg = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Tiny FTP client: one control connection, replies read whole (multi-line too). */
    private inner class Ftp(port: Int) : AutoCloseable {
        // A 15 s read timeout turns a missing reply into a test failure instead of a hang.
        val sock = Socket(loop, port).apply { soTimeout = 15_000 }
        private val input = sock.getInputStream().bufferedReader()

        fun reply(): String {
            val first = input.readLine()!!
            var all = first
            // A multi-line reply starts "xyz-" and ends at the line "xyz " with the same code.
            // Lines are appended until the last one read starts that way, so a single-line reply
            // is returned at once.
            while (first.getOrNull(3) == '-' && !all.substringAfterLast('\n').startsWith(first.take(3) + " ")) all += "\n" + input.readLine()!!
            return all
        }
        fun cmd(line: String): String { sock.getOutputStream().apply { write("$line\r\n".toByteArray()); flush() }; return reply() }
        // Only the three-digit reply code is kept, for example 230 from "230 Logged in".
        fun code(line: String) = cmd(line).take(3).toInt()

        /** PASV or EPSV, then STOR over the advertised data port. */
        fun storPassive(name: String, data: ByteArray, extended: Boolean) {
            val r = cmd(if (extended) "EPSV" else "PASV")
            // EPSV answers "(|||port|)". PASV answers "(h1,h2,h3,h4,p1,p2)", where the port is
            // p1*256+p2; for example "200,10" gives 51210. The address must be loopback.
            val port = if (extended) Regex("""\|\|\|(\d+)\|""").find(r)!!.groupValues[1].toInt()
            else Regex("""\((\d+),(\d+),(\d+),(\d+),(\d+),(\d+)\)""").find(r)!!.groupValues.let {
                assertEquals("127.0.0.1", it.subList(1, 5).joinToString("."))
                it[5].toInt() * 256 + it[6].toInt()
            }
            // The data socket connects before STOR is sent. The data is written after the 150
            // reply, and closing the socket at the end of use marks the end of the file; only then
            // does the 226 reply come.
            Socket(loop, port).use { d -> assertEquals(150, code("STOR $name")); d.getOutputStream().write(data) }
            assertEquals(226, reply().take(3).toInt())
        }

        /** STOR after PORT/EPRT: the server connects back to [listener]. */
        fun storActive(name: String, data: ByteArray, listener: ServerSocket) {
            // The server connects back only after it has answered 150, so accept() comes after
            // this check.
            assertEquals(150, code("STOR $name"))
            listener.accept().use { it.getOutputStream().write(data) }
            assertEquals(226, reply().take(3).toInt())
        }

        override fun close() = sock.close()
    }

    private fun login(ftp: Ftp) {
        // The user and password match the booth's default FTP settings; the tests never change
        // them.
        assertEquals(331, ftp.code("USER prirera")); assertEquals(230, ftp.code("PASS prirera"))
    }

    /**
     * Status pushes are JS calls of the form "....status({json})". The argument is cut out of the
     * last one and parsed.
     */
    private fun lastStatus(booth: Booth) = booth.js.lastOrNull { ".status(" in it }
        ?.let { JSONObject(it.substringAfter(".status(").removeSuffix(")")) }

    @Test
    fun cameraUploadsReachPhotosAndPage() {
        val booth = Booth { it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort()) }
        try {
            booth.openPage(); booth.bridge.ready()
            Ftp(booth.graph.settings.current.ftpPort).use { ftp ->
                assertTrue(ftp.reply().startsWith("220"))
                assertTrue(ftp.cmd("FEAT").let { it.startsWith("211-") && "EPSV" in it && it.endsWith("211 End") })
                assertEquals(331, ftp.code("USER prirera"))
                assertEquals(530, ftp.code("PASS wrong"))
                login(ftp)
                // A non-image upload still completes with 226 but must not become a photo; the
                // inbox check at the end confirms nothing was left behind.
                ftp.storPassive("notes.txt", "not a photo".toByteArray(), extended = false)
                ftp.storPassive("IMG_0001.JPG", jpeg, extended = false)
                // This file is uploaded under a .tmp name and renamed to .JPG afterwards; it still
                // has to show up as a photo.
                ftp.storPassive("IMG_0002.tmp", jpeg, extended = true)
                assertEquals(350, ftp.code("RNFR IMG_0002.tmp"))
                assertEquals(250, ftp.code("RNTO IMG_0002.JPG"))
                assertEquals(221, ftp.code("QUIT"))
            }
            val photos = booth.graph.photos.photos
            assertTrue(booth.until { photos.value.size >= 2 })
            // Photos are listed newest first. takeLast(8) drops the id prefix and leaves the base
            // name.
            assertEquals(listOf("IMG_0002", "IMG_0001"), photos.value.map { it.id.takeLast(8) })
            assertTrue(photos.value.all { it.source == "Wi-Fi" && it.file.readBytes().contentEquals(jpeg) })
            // Each photo is pushed to the page; the status names the newest one.
            assertTrue(booth.until { photos.value.all { p -> booth.js.any { "__pmNative.photo(" in it && p.id in it } } })
            // Only the two JPEGs count toward "received". "last" names the most recent one
            // together with its source.
            assertTrue(booth.until(6_000) { lastStatus(booth)?.let { it.optString("last") == "Wi-Fi: IMG_0002.JPG" && it.optInt("received") == 2 } == true })
            assertTrue(lastStatus(booth)!!.getJSONObject("ftp").getBoolean("on"))
            // The skipped text file left nothing behind.
            assertEquals(0, booth.graph.storage.inbox.list()!!.size)
        } finally { booth.stop() }
    }

    @Test
    fun activeModeAndCommandRules() {
        val booth = Booth { it.copy(ftpPort = Booth.freePort(), httpPort = Booth.freePort()) }
        try {
            Ftp(booth.graph.settings.current.ftpPort).use { ftp ->
                ftp.reply()
                // Before login only the greeting commands pass; the session stays open.
                for (c in listOf("PWD", "PASV", "PORT 127,0,0,1,1,1", "STOR a.jpg")) assertEquals(c, 530, ftp.code(c))
                login(ftp)
                // Each of these has the wrong number of fields, a non-numeric field, no argument,
                // or a non-numeric port, and each gets 501.
                for (c in listOf("PORT 1,2,3", "PORT a,b,c,d,e,f", "EPRT", "EPRT |1|127.0.0.1|x|")) assertEquals(c, 501, ftp.code(c))
                // No data channel asked for: the transfer fails cleanly.
                assertEquals(150, ftp.code("STOR lost.jpg")); assertEquals(426, ftp.reply().take(3).toInt())
                // The listener takes a free loopback port with a backlog of 1, and one connection
                // is accepted per STOR. PORT sends the port as high byte and low byte; for example
                // 50000 becomes 195,80.
                ServerSocket(0, 1, loop).use { ls ->
                    val p = ls.localPort
                    assertEquals(200, ftp.code("PORT 127,0,0,1,${p shr 8},${p and 255}"))
                    ftp.storActive("IMG_0003.JPG", jpeg, ls)
                    // EPRT with protocol 1 (IPv4) gives the same listener in decimal. This checks
                    // that both active forms work on one session.
                    assertEquals(200, ftp.code("EPRT |1|127.0.0.1|$p|"))
                    ftp.storActive("IMG_0004.jpeg", jpeg, ls)
                }
            }
            val photos = booth.graph.photos.photos
            assertTrue(booth.until { photos.value.size >= 2 })
            // A ".jpeg" extension is accepted as well as ".JPG".
            assertEquals(listOf("IMG_0004", "IMG_0003"), photos.value.map { it.id.takeLast(8) })
        } finally { booth.stop() }
    }
}
