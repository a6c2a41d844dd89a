/*
 * Runs a minimal HTTP/1.1 server. One pooled thread accepts connections, and each connection is
 * handled on another pooled task that closes the socket when it finishes. start and stop are
 * synchronized and share the volatile server and port fields. start first stops any earlier
 * socket, and port stays 0 whenever nothing is listening, which is how urlFor knows to return
 * null. handle reads the request line, discards the headers and routes GET or HEAD requests to the
 * index page, a photo page under /p/ or raw JPEG bytes under /i/, with each reply sending
 * Content-Length and Connection: close.
 */
package app.prirera.live.share

import android.util.Log
import app.prirera.live.data.Storage
import app.prirera.live.session.SessionManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/**
 * A deliberately tiny HTTP server that runs inside the booth app. It serves
 * the rendered photos over the local network so a guest can open them in a
 * phone browser and download them.
 */
class ShareServer(private val storage: Storage) {

    /**
     * Zero means not listening; it is set only after a successful bind and reset by stop or by a
     * failed start.
     */
    @Volatile var port: Int = 0
        private set

    /**
     * The accept loop keeps its own reference to the socket, so clearing this field alone does not
     * end that loop; closing the socket does.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * The accept loop holds one thread from this pool for its whole life, and each connection
     * takes another.
     */
    private val pool = Executors.newCachedThreadPool()

    @Synchronized
    fun start(port: Int) {
        // Closing the old socket makes its accept throw, which ends the previous loop and frees
        // the port for rebinding.
        stop()
        try {
            val ss = ServerSocket().apply {
                reuseAddress = true
                // A failed bind closes the unbound socket before rethrowing, so an IOException
                // reaches the outer catch without leaving a socket open.
                try { bind(InetSocketAddress(port)) } catch (e: Exception) { close(); throw e }
            }
            server = ss
            this.port = port
            pool.execute {
                while (!ss.isClosed) {
                    // accept throws once stop or a later start closes this socket, and that is the
                    // only way the loop exits.
                    val sock = try { ss.accept() } catch (_: IOException) { break }
                    pool.execute {
                        // A Throwable from one request is logged and dropped so other connections
                        // keep working; the finally closes the socket in every case.
                        try { handle(sock) } catch (e: Throwable) { Log.d(TAG, "Request failed: ${e.message}") }
                        finally { runCatching { sock.close() } }
                    }
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Share server could not start on port $port", e)
            // server is already null from the stop call above, so urlFor will return null.
            this.port = 0
        }
    }

    @Synchronized
    fun stop() {
        runCatching { server?.close() }
        server = null
        port = 0
    }

    /** URL for one photo, or null if the server isn't running or no IPv4 address is available. */
    fun urlFor(renderId: String): String? {
        if (port == 0) return null
        val ip = NetUtils.bestIpv4() ?: return null
        return "http://$ip:$port/p/$renderId"
    }

    private fun handle(sock: Socket) {
        // A silent client times out after 15 s instead of holding a pool thread; the resulting
        // exception is logged by the task in start.
        sock.soTimeout = 15_000
        val input = sock.getInputStream()
        // A connection that closes before sending a byte gets no reply at all.
        val requestLine = readLine(input) ?: return
        // Drain headers (we never need them).
        while (true) {
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
        }
        // For example, "GET /p/abc?x=1 HTTP/1.1" gives method GET and, once the query is dropped,
        // path /p/abc.
        val parts = requestLine.split(' ')
        val method = parts.getOrNull(0) ?: return
        // A request line with only a method is served as if it asked for the root page.
        val path = parts.getOrNull(1)?.substringBefore('?') ?: "/"
        val out = BufferedOutputStream(sock.getOutputStream())

        val head = method == "HEAD"
        // HEAD builds the same headers as GET but leaves out the body, so Content-Length still
        // reports the body size.
        if (method != "GET" && !head) {
            text(out, 405, "Method not allowed", head)
            out.flush(); return
        }

        when {
            path == "/" || path == "/index.html" -> {
                html(out, page("Booth Hub", "<p>Scan the QR code at the print station to get your photo.</p>"), head)
            }
            path.startsWith("/p/") -> {
                // renderFile checks this id against ID_REGEX before any file path is built from
                // it.
                val id = path.removePrefix("/p/")
                if (renderFile(id) == null) text(out, 404, "Photo not found", head)
                else html(out, photoPage(id), head)
            }
            path.startsWith("/i/") -> {
                // For /i/abc.jpg the id is abc; the suffix is optional, so /i/abc serves the same
                // file.
                val id = path.removePrefix("/i/").removeSuffix(".jpg")
                val f = renderFile(id)
                if (f == null) text(out, 404, "Photo not found", head)
                else file(out, f, "photo-$id.jpg", head)
            }
            else -> text(out, 404, "Not found", head)
        }
        // Output is buffered, so the client sees nothing until this flush; the socket is closed
        // right after, in start.
        out.flush()
    }

    private fun renderFile(id: String): File? {
        if (!SessionManager.ID_REGEX.matches(id)) return null
        val f = File(storage.renders, "$id.jpg")
        // A missing file and a directory with that name both give null, which handle turns into a
        // 404.
        return if (f.isFile) f else null
    }

    /**
     * Reads one byte at a time up to LF and trims trailing CRs, mapping each byte straight to a
     * char. A line longer than 8192 chars comes back cut, and the rest is read as the next line.
     * null means end of stream with nothing read.
     */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (sb.length < 8192) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    private fun headers(out: OutputStream, code: Int, type: String, length: Long, extra: String = "") {
        val reason = when (code) { 200 -> ""; 404 -> "Not Found"; 405 -> "Method Not Allowed"; else -> "Error" }
        val h = buildString {
            append("HTTP/1.1 $code $reason\r\n")
            append("Content-Type: $type\r\n")
            append("Content-Length: $length\r\n")
            append("Cache-Control: no-store\r\n")
            // extra must end in CRLF itself, as the Content-Disposition line from file does.
            append(extra)
            append("Connection: close\r\n\r\n")
        }
        out.write(h.toByteArray(Charsets.US_ASCII))
    }

    private fun text(out: OutputStream, code: Int, body: String, head: Boolean) {
        val b = body.toByteArray(Charsets.UTF_8)
        headers(out, code, "text/plain; charset=utf-8", b.size.toLong())
        if (!head) out.write(b)
    }

    private fun html(out: OutputStream, body: String, head: Boolean) {
        val b = body.toByteArray(Charsets.UTF_8)
        headers(out, 200, "text/html; charset=utf-8", b.size.toLong())
        if (!head) out.write(b)
    }

    private fun file(out: OutputStream, f: File, downloadName: String, head: Boolean) {
        // Content-Length is taken from f.length() before the body is copied.
        headers(out, 200, "image/jpeg", f.length(), "Content-Disposition: inline; filename=\"$downloadName\"\r\n")
        if (!head) FileInputStream(f).use { it.copyTo(out, 64 * 1024) }
    }

    /**
     * The id is placed into the markup as is; handle builds this page only after renderFile has
     * accepted the id.
     */
    private fun photoPage(id: String): String = page("Your photo", """
        <img src="/i/$id.jpg" alt="Your photo">
        <a class="btn" href="/i/$id.jpg" download="photo-$id.jpg">Download photo</a>
        <p>iPhone: tap and hold the photo, then choose "Save to Photos".<br>
        Save it now. This link only works while you are connected to the event Wi-Fi.</p>
        """.trimIndent())

    /**
     * The shared page shell sets a viewport meta tag for phones and inserts title and content as
     * is.
     */
    private fun page(title: String, content: String): String = """
        <!doctype html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <title>$title</title>
        <style>
          body{margin:0;background:#111;color:#eee;font-family:system-ui,sans-serif;text-align:center;padding:16px}
          img{max-width:100%;max-height:78vh;display:block;margin:8px auto 16px;border-radius:6px}
          a.btn{display:inline-block;padding:14px 28px;background:#ffc857;color:#111;border-radius:10px;text-decoration:none;font-weight:700}
          p{color:#aaa;font-size:14px;line-height:1.5}
        </style></head><body>$content</body></html>
    """.trimIndent()

    companion object { private const val TAG = "ShareServer" }
}
