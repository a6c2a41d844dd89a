/*
 * Runs a small FTP server that accepts uploads over sockets, writes each received upload to a
 * freshly named file in inbox, and hands files whose name ends in jpg or jpeg to onFile together
 * with that name. start binds the listener and runs an accept loop on a cached thread pool, giving
 * each connection its own Session, while stop closes the listener, every tracked client socket and
 * the pool. A Session reads one command per line, answers with numeric replies, and opens one data
 * connection per transfer from a prior PASV/EPSV or PORT/EPRT. Uploads with temporary extensions
 * wait in the session's pending map until RNTO names them, and any left there are deleted when the
 * session ends.
 */
package app.prirera.live.ingest

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * 카메라가 Wi-Fi로 올리는 JPEG를 받는 가벼운 FTP 서버.
 * 받은 JPEG는 onFile로 넘기고, 임시 이름으로 올라온 파일은 RNTO로
 * 이름이 정해질 때 처리합니다.
 */
class FtpServer(
    private val port: Int,
    private val user: String,
    private val pass: String,
    private val inbox: File,
    private val onFile: (File, String) -> Unit,
    private val log: (String) -> Unit
) {
    /**
     * One pool thread runs the accept loop and one more serves each open session.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Volatile so that stop, called from another thread, sees the socket that start stored.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * Sessions add and remove themselves from pool threads while stop iterates this set, so it
     * must be a concurrent set.
     */
    private val clients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    fun start() {
        val ss = ServerSocket()
        // Set before bind so that a restart can rebind the port while old connections linger in
        // TIME_WAIT.
        ss.reuseAddress = true
        // On a bind failure the socket is closed and the error rethrown to the caller, so server
        // stays unset.
        try { ss.bind(InetSocketAddress(port)) } catch (e: Exception) { ss.close(); throw e }
        server = ss
        pool.execute {
            while (!ss.isClosed) {
                // Once stop closes ss, accept throws and this task ends the loop.
                val s = try { ss.accept() } catch (_: IOException) { return@execute }
                pool.execute {
                    try {
                        // Session construction opens the streams, so a failure there or in run is
                        // logged here and the socket closed.
                        Session(s).run()
                    } catch (t: Throwable) {
                        Log.w(TAG, "FTP session ended with error", t)
                        runCatching { s.close() }
                    }
                }
            }
        }
    }

    /**
     * Closing the listener ends the accept loop, and closing each client socket makes a blocked
     * readLine throw so that the session reaches its finally cleanup.
     */
    fun stop() {
        runCatching { server?.close() }
        server = null
        clients.forEach { runCatching { it.close() } }
        pool.shutdownNow()
    }

    private inner class Session(private val sock: Socket) {
        private val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
        private val writer = BufferedWriter(OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8))
        private var loggedIn = false
        private var userName: String? = null
        /**
         * passive and active exclusively hold the data mode: every mode command clears both
         * through closeData before setting one, and openData consumes whichever is set, preferring
         * passive.
         */
        private var passive: ServerSocket? = null
        private var active: InetSocketAddress? = null
        private var cwd = "/"
        private var renameFrom: String? = null
        /**
         * Keys are absolute paths from resolve, so an RNFR must resolve to the same path as its
         * STOR to find the file.
         */
        private val pending = HashMap<String, File>() // FTP 경로 -> 수신 파일

        // 카메라가 접속해서 명령을 보내고 연결을 끊을 때까지 실행합니다.
        fun run() {
            // Registered so that stop can force-close this connection.
            clients.add(sock)
            try {
                // 명령 없이 오래 붙잡혀 있지 않도록 세션 소켓에 타임아웃을 둡니다.
                sock.soTimeout = IDLE_TIMEOUT_MS
                reply(220, "Booth Hub ready")
                while (true) {
                    val line = reader.readLine() ?: break
                    // Example: "stor DSC1.JPG" gives cmd "STOR" and arg "DSC1.JPG", and "NOOP"
                    // gives arg "". Only the keyword is case-folded.
                    val cmd = line.substringBefore(' ').trim().uppercase(Locale.US)
                    val arg = if (line.contains(' ')) line.substringAfter(' ').trim() else ""
                    if (!handle(cmd, arg)) break
                }
            } catch (_: IOException) {
                // 정상 종료는 QUIT/readLine==null 로 빠지고, 여기는 소켓이
                // 예기치 않게 끊긴 경우입니다(조용히 처리).
            } finally {
                // Runs on QUIT, end of stream and any exception alike. Exceptions other than
                // IOException still reach the handler in start after this cleanup.
                closeData()
                pending.values.forEach { it.delete() }   // 이름이 정해지지 않은 파일 정리
                clients.remove(sock)
                runCatching { sock.close() }
            }
        }

        // 답장을 남기고, 세션을 계속하면 true / 끝내면 false.
        private fun handle(cmd: String, arg: String): Boolean {
            // Commands outside PRE_LOGIN get 530 before login, but the session stays open.
            if (!loggedIn && cmd !in PRE_LOGIN) {
                reply(530, "Please log in")
                return true
            }
            when (cmd) {
                "USER" -> { userName = arg; reply(331, "Password required") }
                "PASS" -> {
                    // An empty configured user or password accepts any value for that field. A
                    // PASS without an earlier USER compares against null and fails unless user is
                    // empty.
                    val userOk = user.isEmpty() || userName == user
                    val passOk = pass.isEmpty() || arg == pass
                    if (userOk && passOk) {
                        loggedIn = true; reply(230, "Logged in")
                        log("Camera logged in over Wi-Fi (${sock.inetAddress.hostAddress})")
                    } else {
                        reply(530, "Wrong user name or password")
                        log("Camera login failed: check FTP user/password in the camera")
                    }
                }
                "SYST" -> reply(215, "UNIX Type: L8")
                "FEAT" -> { raw("211-Features:"); raw(" PASV"); raw(" EPSV"); raw(" UTF8"); reply(211, "End") }
                "OPTS", "NOOP" -> reply(200, "OK")
                "STAT" -> reply(211, "OK")
                "AUTH" -> reply(502, "FTPS not supported. Use plain FTP.")
                "TYPE" -> reply(200, "OK")
                "PWD", "XPWD" -> reply(257, "\"$cwd\" is the current folder")
                "CWD", "XCWD" -> { cwd = resolve(arg); reply(250, "OK") }
                "CDUP", "XCUP" -> { cwd = resolve(".."); reply(250, "OK") }
                "MKD", "XMKD" -> reply(257, "\"${resolve(arg)}\" created")
                "DELE", "RMD", "XRMD" -> reply(250, "OK") // 서버에 남겨 두는 파일은 없음
                "PASV" -> enterPassive(extended = false)
                "EPSV" -> enterPassive(extended = true)
                "PORT" -> activePort(arg)
                "EPRT" -> extendedActivePort(arg)
                "MODE" -> reply(200, "OK")
                "STRU" -> reply(200, "OK")
                "ALLO" -> reply(202, "OK")
                "REST" -> reply(502, "Resume not supported")
                "SIZE", "MDTM" -> reply(550, "File not found")
                "LIST", "NLST", "MLSD" -> emptyListing()
                "STOR", "STOU", "APPE" -> store(arg)
                "RNFR" -> { renameFrom = resolve(arg); reply(350, "Ready for new name") }
                "RNTO" -> rename(arg)
                "QUIT" -> { reply(221, "Bye"); return false }
                else -> reply(502, "Command not implemented")
            }
            return true
        }

        // FTP 경로를 현재 폴더 기준 절대 경로로 바꿉니다.
        private fun resolve(path: String): String {
            // Example: cwd "/a" and path "../b/./c" give "/a/../b/./c", then parts [b, c], then
            // "/b/c". A ".." at the root removes nothing, so the result never climbs above "/".
            val raw = (if (path.startsWith("/")) "" else cwd) + "/" + path
            val parts = ArrayDeque<String>()
            raw.split('/').forEach {
                when (it) {
                    "", "." -> Unit
                    ".." -> parts.removeLastOrNull()
                    else -> parts.addLast(it)
                }
            }
            return "/" + parts.joinToString("/")
        }

        /**
         * Listens on an ephemeral port with a backlog of 1, bound to the local address of the
         * control connection, so the client connects back to the address it already reached.
         */
        private fun enterPassive(extended: Boolean) {
            closeData()
            val local = sock.localAddress
            val ps = try {
                ServerSocket(0, 1, local)
            } catch (_: IOException) {
                reply(425, "Cannot open data connection"); return
            }
            passive = ps
            val port = ps.localPort
            if (extended) {
                reply(229, "Entering Extended Passive Mode (|||${port}|)")
            } else {
                // PASV can carry only four IPv4 octets, and ipv4Bytes also unwraps an IPv4-mapped
                // IPv6 address.
                val octets = ipv4Bytes(local)
                if (octets == null) {
                    reply(425, "Use EPSV"); return
                }
                val h = octets.joinToString(",") { (it.toInt() and 0xFF).toString() }
                // The port is sent as its high and low byte: 50000 becomes 195,80, because 195*256
                // = 49920 and 49920 + 80 = 50000.
                reply(227, "Entering Passive Mode ($h,${port shr 8},${port and 0xFF})")
            }
        }

        private fun activePort(arg: String) {
            // Non-numeric fields are dropped, so the count check catches them. Only the port bytes
            // are used: "192,168,0,5,19,137" gives 19*256+137 = 5001 on the control peer's
            // address.
            val p = arg.split(',').mapNotNull { it.trim().toIntOrNull() }
            if (p.size != 6) { reply(501, "Bad PORT"); return }
            closeData()
            active = InetSocketAddress(sock.inetAddress, p[4] * 256 + p[5])
            reply(200, "PORT OK")
        }

        private fun extendedActivePort(arg: String) {
            // EPRT |1|host|port|  (어떤 구분자든)
            if (arg.isEmpty()) { reply(501, "Bad EPRT"); return }
            val d = arg[0]
            val parts = arg.split(d)
            val port = parts.getOrNull(3)?.toIntOrNull()
            if (port == null) { reply(501, "Bad EPRT"); return }
            closeData()
            active = InetSocketAddress(sock.inetAddress, port)
            reply(200, "EPRT OK")
        }

        /**
         * A passive listener waits up to 20 s for the client and is closed after a single accept,
         * whether or not it succeeds. An active address is likewise used once and cleared.
         */
        private fun openData(): Socket {
            val ps = passive
            if (ps != null) {
                return try {
                    ps.soTimeout = 20_000
                    ps.accept().apply { soTimeout = 60_000 }
                } finally {
                    runCatching { ps.close() }
                    passive = null
                }
            }
            // This IOException reaches the callers' catch blocks, which turn it into a 425 or 426
            // reply.
            val act = active ?: throw IOException("Send PASV or PORT first")
            active = null
            return Socket().also {
                it.connect(act, 15_000)
                // 읽기가 멈춘 채 갇혀 있지 않도록 데이터 소켓에도 읽기 타임아웃을 둡니다.
                it.soTimeout = 60_000
            }
        }

        private fun closeData() {
            passive?.runCatching { close() }
            passive = null
            active = null
        }

        /**
         * Accepts the data connection and closes it at once, so the client receives a listing with
         * no entries.
         */
        private fun emptyListing() {
            reply(150, "Listing")
            try { openData().close() } catch (_: IOException) { reply(425, "No data connection"); return }
            reply(226, "Done")
        }

        private fun store(arg: String) {
            // A blank argument gets a timestamped .jpg name, so it is still handled as JPEG.
            val target = resolve(arg.ifBlank { "upload_${System.currentTimeMillis()}.jpg" })
            val name = target.substringAfterLast('/')
            // The file on disk always gets a fresh nanoTime-based name, independent of the
            // client's path.
            val part = File(inbox, "ftp_${System.nanoTime()}.part")
            reply(150, "Ready to receive $name")
            try {
                openData().use { raw ->
                    raw.getInputStream().use { input ->
                        part.outputStream().use { output ->
                            // 64KB 버퍼로 복사한 뒤 디스크에 동기화합니다.
                            input.copyTo(output, 64 * 1024)
                            // Flushed to the device before the file is handed to onFile or held in
                            // pending.
                            output.fd.sync()
                        }
                    }
                }
            } catch (e: IOException) {
                // The partial file is removed and the session keeps running for the next command.
                part.delete(); reply(426, "Transfer failed"); log("Upload of $name failed: ${e.message}"); return
            }
            reply(226, "Transfer complete")

            // Decided after 226 is sent. A jpg or jpeg upload goes to onFile. A tmp or part
            // upload, or one with no extension, is held under target, and an earlier file held
            // under that same path is deleted. Anything else is deleted.
            val ext = extension(name)
            when {
                ext in JPEG_EXT -> onFile(part, name)
                ext in TEMP_EXT -> pending[target]?.delete().also { pending[target] = part }
                else -> { part.delete(); log("Skipped $name (set the camera to send JPEG only)") }
            }
        }

        /**
         * Replies 250 even with no matching RNFR or pending file. renameFrom is cleared, so each
         * RNFR serves one RNTO. Example: STOR DSC1.tmp, RNFR DSC1.tmp, RNTO DSC1.JPG gives
         * onFile(part, "DSC1.JPG").
         */
        private fun rename(arg: String) {
            val from = renameFrom
            renameFrom = null
            val toPath = resolve(arg)
            val part = from?.let { pending.remove(it) }
            reply(250, "Renamed")
            if (part == null) return
            val name = toPath.substringAfterLast('/')
            val ext = extension(name)
            when {
                ext in JPEG_EXT -> onFile(part, name)
                else -> part.delete()                     // JPEG가 아니면 버립니다.
            }
        }

        /**
         * Writes without flushing. FEAT's feature lines are buffered this way and go out with the
         * flush of its final reply.
         */
        private fun raw(line: String) { writer.write(line); writer.write("\r\n") }
        private fun reply(code: Int, message: String) {
            // Each reply flushes so that the client sees it before the session blocks on its next
            // read.
            writer.write("$code $message\r\n"); writer.flush()
        }
    }

    companion object {
        private const val TAG = "FtpServer"
        // 세션 유휴 타임아웃: 이렇게 오래 명령이 없으면 세션을 정리합니다.
        private const val IDLE_TIMEOUT_MS = 600_000
        // 로그인 전에 허용하는 명령.
        private val PRE_LOGIN = setOf("USER", "PASS", "QUIT", "SYST", "FEAT", "OPTS", "AUTH", "NOOP")
        /**
         * Compared with the lowercased extension, so "JPG" matches too.
         */
        private val JPEG_EXT = setOf("jpg", "jpeg")
        /**
         * The empty entry matches names without a dot.
         */
        private val TEMP_EXT = setOf("tmp", "part", "")

        /**
         * Example: "a.b.JPG" gives "jpg" and "DSC1" gives "".
         */
        private fun extension(name: String) =
            if ('.' in name) name.substringAfterLast('.').lowercase(Locale.US) else ""

        /**
         * IPv6 addresses are accepted only in the ::ffff:a.b.c.d mapped form (ten zero bytes, then
         * two 0xFF bytes), and the last four bytes are returned. Otherwise the result is null and
         * PASV replies "Use EPSV".
         */
        private fun ipv4Bytes(addr: InetAddress): ByteArray? =
            when (addr) {
                is Inet4Address -> addr.address
                else -> addr.address.takeIf { b ->
                    b.size == 16 &&
                        b.take(10).all { it == 0.toByte() } &&
                        b[10] == (-1).toByte() && b[11] == (-1).toByte()
                }?.copyOfRange(12, 16)
            }
    }
}
