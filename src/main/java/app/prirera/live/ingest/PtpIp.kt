/*
 * Carries PTP transactions over two TCP connections to a camera. connect runs the init handshake
 * on the command socket, takes the connection number from its ack and sends it to open the event
 * socket. transact holds lock for the whole exchange. It writes a CmdRequest plus optional
 * StartData/EndData, then reads packets until CmdResponse, streaming data to a sink or a per-call
 * buffer. readEvent polls the event socket separately. Call sessionOpened after OpenSession so ids
 * restart. The companion's helpers frame every packet with an 8-byte little-endian length/type
 * header, where the length includes the header.
 */
package app.prirera.live.ingest

import android.net.Network
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * PTP over IP, the Wi-Fi transport. We connect, exchange the two init packets, then speak plain
 * PTP packets (CmdRequest, optional data phase and one CmdResponse closing each transaction).
 * Two sockets: the command channel and the event channel the camera pushes async events on.
 * Both sockets are created on the supplied network when one is given.
 */
internal class PtpIp private constructor(
    private val cmd: Socket,
    private val evt: Socket,
    val host: String,
    val cameraName: String,
) : PtpTransport {

    /**
     * The 64 KiB read buffer, copyBuf, tid and inSession are shared by every transaction and are
     * only touched inside lock.
     */
    private val cin = DataInputStream(cmd.getInputStream().buffered(65536))
    private val cout = cmd.getOutputStream().buffered()
    private val ein = DataInputStream(evt.getInputStream().buffered())
    private val eout = evt.getOutputStream()
    private var tid = 0
    private var inSession = false
    private val lock = Any()
    private val copyBuf = ByteArray(65536)

    /**
     * Always true, since connect never returns without an open event socket.
     */
    override val hasEventChannel: Boolean get() = true

    override fun transact(code: Int, vararg params: Int, out: ByteArray?, sink: OutputStream?, timeoutMs: Int): PtpUsb.Response {
        synchronized(lock) {
            // Transactions before sessionOpened, and OpenSession at any time, use tid 0. After
            // sessionOpened the first transaction gets 1.
            val t = if (inSession && code != PtpUsb.OC_OPEN_SESSION) ++tid else 0
            // The caller's timeout covers every read until the response, including long data
            // phases.
            cmd.soTimeout = timeoutMs

            // CmdRequest, followed by StartData/EndData when there is data to send
            val req = ByteBuffer.allocate(10 + params.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(if (out != null) 2 else 1).putShort(code.toShort()).putInt(t)
            params.forEach { req.putInt(it) }
            writePacket(cout, T_CMD_REQUEST, req.array())
            if (out != null) {
                // StartData carries the tid and the 64-bit byte count. The whole of out then goes
                // in a single EndData packet, with no separate Data packets.
                writePacket(cout, T_START_DATA, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(t).putLong(out.size.toLong()).array())
                writePacket(cout, T_END_DATA, ByteBuffer.allocate(4 + out.size).order(ByteOrder.LITTLE_ENDIAN).putInt(t).put(out).array())
            }
            cout.flush()

            // Read until the CmdResponse (+ any Data). When no sink was given, the data is
            // collected into a per-call buffer and returned with the response.
            var collected: ByteArrayOutputStream? = null
            while (true) {
                val length = readLe32(cin)
                val type = readLe32(cin)
                var remaining = length.toLong() - 8
                // The length includes the 8-byte header, so anything under 8 or with more than 512
                // MiB (512 shl 20) of payload is rejected before reading.
                if (remaining < 0 || remaining > 512L shl 20) throw IOException("Bad Wi-Fi packet from the camera")
                when (type) {
                    T_CMD_RESPONSE -> {
                        val p = readBytes(cin, remaining.toInt())
                        val rc = PtpUsb.le16(p, 0)
                        // The payload is 2-byte code, 4-byte tid, then parameters. For example, 14
                        // bytes gives (14-6)/4 = 2 params, capped at 5.
                        val np = ((p.size - 6) / 4).coerceIn(0, 5)
                        return PtpUsb.Response(rc, IntArray(np) { PtpUsb.le32(p, 6 + it * 4) }, collected?.toByteArray())
                    }
                    T_START_DATA -> { // StartData: tid, then the 64-bit total length
                        val p = readBytes(cin, remaining.toInt())
                        val total = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getLong(4)
                        // Presizes the buffer from the announced total, capped at 64 MiB; with a
                        // sink nothing is collected.
                        if (sink == null) collected = ByteArrayOutputStream(total.coerceIn(0L, 64L shl 20).toInt())
                    }
                    T_DATA, T_END_DATA -> { // Data / EndData (4-byte tid prefix)
                        readBytes(cin, 4); remaining -= 4
                        // A sink takes precedence. Without one, a buffer is created here if no
                        // StartData came first.
                        val dst: OutputStream = sink ?: (collected ?: ByteArrayOutputStream().also { collected = it })
                        while (remaining > 0) {
                            val want = minOf(copyBuf.size.toLong(), remaining).toInt()
                            val n = cin.read(copyBuf, 0, want)
                            if (n < 0) throw IOException("Camera closed the Wi-Fi connection")
                            dst.write(copyBuf, 0, n); remaining -= n
                        }
                    }
                    // A ping arriving mid-transaction gets an empty Pong on the command socket,
                    // and reading continues.
                    T_PING -> { readBytes(cin, remaining.toInt()); writePacket(cout, T_PONG, ByteArray(0)); cout.flush() }
                    else -> readBytes(cin, remaining.toInt()) // anything else — skip
                }
            }
        }
    }

    /**
     * Resets tid so the next non-OpenSession transaction is numbered 1.
     */
    override fun sessionOpened() { synchronized(lock) { inSession = true; tid = 0 } }

    /**
     * No link state is touched here; only a note is returned.
     */
    override fun resetLink(): String = "Wi-Fi: nothing to reset"

    override fun describe(): String = "Wi-Fi PTP/IP $host:$PORT (${cameraName.ifBlank { "camera" }})"

    override fun readEvent(timeoutMs: Int): PtpEvent? {
        evt.soTimeout = timeoutMs
        // Only the wait for the first 4 bytes uses the caller's timeout, so a timeout here means
        // no event arrived.
        val length = try { readLe32(ein) } catch (e: SocketTimeoutException) { return null }
        // A packet has started arriving; finish reading it under a longer timeout.
        evt.soTimeout = 5000
        val type = readLe32(ein)
        // At most 4096 payload bytes are read from the declared length.
        val p = readBytes(ein, (length - 8).coerceIn(0, 4096))
        return when (type) {
            // Event code at offset 0, tid at 2, first parameter at 6. The parameter is read only
            // when the payload has at least 10 bytes, otherwise 0.
            T_EVENT -> PtpEvent(PtpUsb.le16(p, 0), if (p.size >= 10) PtpUsb.le32(p, 6) else 0)
            // eout is locked so concurrent pongs on the event socket cannot interleave.
            T_PING -> { synchronized(eout) { writePacket(eout, T_PONG, ByteArray(0)); eout.flush() }; null } // keep polling
            else -> null // other packets are ignored
        }
    }

    /**
     * Each close runs even if the other throws, and failures are discarded.
     */
    override fun close() { runCatching { evt.close() }; runCatching { cmd.close() } }

    companion object {
        const val PORT = 15740
        private const val T_INIT_CMD_REQUEST = 1
        private const val T_INIT_CMD_ACK = 2
        private const val T_INIT_EVENT_REQUEST = 3
        private const val T_INIT_EVENT_ACK = 4
        private const val T_INIT_FAIL = 5
        private const val T_CMD_REQUEST = 6
        private const val T_CMD_RESPONSE = 7
        private const val T_EVENT = 8
        private const val T_START_DATA = 9
        private const val T_DATA = 10
        private const val T_END_DATA = 12
        private const val T_PING = 13
        private const val T_PONG = 14

        /**
         * Connect and read use 3000 ms and 8000 ms timeouts. Any failure closes whichever sockets
         * were opened and rethrows, so the caller never holds a half-open link.
         */
        fun connect(host: String, guid: ByteArray, name: String, network: Network?): PtpIp {
            val cmd = socket(network)
            try {
                cmd.tcpNoDelay = true
                cmd.connect(InetSocketAddress(host, PORT), 3000)
                cmd.soTimeout = 8000
                val o = cmd.getOutputStream(); val i = DataInputStream(cmd.getInputStream())
                writePacket(o, T_INIT_CMD_REQUEST, initRequest(guid, name)); o.flush()
                val (t, p) = readPacket(i)
                // The reason is the first payload int, or -1 when the payload is too short.
                if (t == T_INIT_FAIL) throw IOException("The camera refused the connection (reason ${if (p.size >= 4) PtpUsb.le32(p, 0) else -1}). Accept it on the camera if it asks.")
                if (t != T_INIT_CMD_ACK || p.size < 20) throw IOException("The device at $host is not a PTP/IP camera (answer $t)")
                // The camera name is read as a NUL-terminated UTF-16LE string starting at byte 20,
                // after the connection number and 16 more bytes.
                val connNo = PtpUsb.le32(p, 0); val camName = utf16z(p, 20)

                val evt = socket(network)
                try {
                    evt.tcpNoDelay = true
                    evt.connect(InetSocketAddress(host, PORT), 3000)
                    evt.soTimeout = 5000
                    val eo = evt.getOutputStream()
                    writePacket(eo, T_INIT_EVENT_REQUEST, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(connNo).array()); eo.flush()
                    val (t2, _) = readPacket(DataInputStream(evt.getInputStream()))
                    if (t2 != T_INIT_EVENT_ACK) throw IOException("The camera did not open its event channel (answer $t2)")
                    return PtpIp(cmd, evt, host, camName)
                } catch (e: Exception) { runCatching { evt.close() }; throw e }
            } catch (e: Exception) { runCatching { cmd.close() }; throw e }
        }

        // Creates the socket on the given network when there is one.
        private fun socket(network: Network?): Socket = network?.getSocketFactory()?.createSocket() ?: Socket()

        /**
         * copyOf(16) pads or truncates guid to 16 bytes. For name "ab", n is 6 bytes (with NUL),
         * giving 16+6+4 = 26 bytes.
         */
        fun initRequest(guid: ByteArray, name: String): ByteArray {
            val n = (name + 0.toChar()).toByteArray(Charsets.UTF_16LE)
            return ByteBuffer.allocate(16 + n.size + 4).order(ByteOrder.LITTLE_ENDIAN)
                .put(guid.copyOf(16)).put(n).putInt(0x00010000).array()
        }

        fun utf16z(b: ByteArray, from: Int): String {
            val sb = StringBuilder(); var o = from
            // Stops at a NUL unit or when fewer than 2 bytes remain, so an unterminated string
            // ends at the array end.
            while (o < b.size - 1) { val c = PtpUsb.le16(b, o); if (c == 0) break; sb.append(c.toChar()); o += 2 }
            return sb.toString()
        }

        fun writePacket(o: OutputStream, type: Int, payload: ByteArray) {
            o.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.size + 8).putInt(type).array())
            o.write(payload)
        }

        fun readPacket(i: DataInputStream): Pair<Int, ByteArray> {
            val length = readLe32(i); val type = readLe32(i)
            // Handshake packets are capped at 1 MiB of total length.
            if (length < 8 || length > (1 shl 20)) throw IOException("Bad Wi-Fi packet from the camera")
            return type to readBytes(i, length - 8)
        }

        fun readLe32(i: InputStream): Int {
            // readFully throws EOFException if the stream ends before 4 bytes.
            val b = ByteArray(4); DataInputStream(i).readFully(b); return PtpUsb.le32(b, 0)
        }

        fun readBytes(i: DataInputStream, n: Int): ByteArray {
            val b = ByteArray(n); i.readFully(b); return b
        }
    }
}
