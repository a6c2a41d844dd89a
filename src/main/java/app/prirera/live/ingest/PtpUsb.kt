package app.prirera.live.ingest

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * PTP over a USB bulk interface.
 *
 * Besides the transport itself this holds the standard and vendor codes used
 * for Canon EOS, Nikon and Sony bodies, and the parsers for their payloads
 * (Canon event blocks and viewfinder data, Nikon event lists, Sony property
 * lists and live-view frames).
 */
class PtpUsb(
    private val conn: UsbDeviceConnection,
    private val intf: UsbInterface,
) : PtpTransport {

    /**
     * The interface id is kept for the wIndex of the reset request.
     */
    private val intfId = intf.id
    val epIn: UsbEndpoint
    val epOut: UsbEndpoint
    val epInt: UsbEndpoint?

    // Start with large reads; a read refused quickly makes bulkIn() drop to
    // 16 KB and retry that one read.
    private var readSize =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 256 * 1024
        else SMALL_READ
    /**
     * This is the single receive buffer for every bulk read and for resetLink's drain. Its 256 KB
     * covers the largest readSize, so it must be used under lock.
     */
    private val buf = ByteArray(256 * 1024)
    private var tid = 0
    /** True once a session is open; transaction ids are only counted inside one. */
    private var inSession = false

    /** Optional human-readable note, e.g. when the read size is reduced. */
    var onNote: ((String) -> Unit)? = null

    /** Serializes transactions and link resets. */
    private val lock = Any()

    /**
     * If an interface lists several endpoints of one kind, the last one found is kept.
     */
    init {
        var bi: UsbEndpoint? = null; var bo: UsbEndpoint? = null; var intr: UsbEndpoint? = null
        for (i in 0 until intf.endpointCount) {
            val e = intf.getEndpoint(i)
            when {
                e.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    e.direction == UsbConstants.USB_DIR_IN -> bi = e
                e.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    e.direction == UsbConstants.USB_DIR_OUT -> bo = e
                e.type == UsbConstants.USB_ENDPOINT_XFER_INT &&
                    e.direction == UsbConstants.USB_DIR_IN  -> intr = e
            }
        }
        epIn = bi ?: throw IOException("Camera has no bulk-in endpoint")
        epOut = bo ?: throw IOException("Camera has no bulk-out endpoint")
        epInt = intr
    }

    /**
     * tid restarts at 0 here, so the first transaction in the session gets id 1.
     */
    override fun sessionOpened() {
        synchronized(lock) { inSession = true; tid = 0 }
    }

    override fun transact(code: Int, vararg params: Int, out: ByteArray?,
                          sink: OutputStream?, timeoutMs: Int): Response =
        synchronized(lock) { transactLocked(code, params, out, sink, timeoutMs) }

    /**
     * The caller must hold lock. The response is parsed out of the shared buf, and tid must
     * advance once per transaction.
     */
    private fun transactLocked(code: Int, params: IntArray, out: ByteArray?,
                               sink: OutputStream?, timeoutMs: Int): Response {
        // Outside a session, and for OpenSession itself, the transaction id is 0.
        val txId = if (inSession && code != PtpUsb.OC_OPEN_SESSION) ++tid else 0
        // One timeout budget for the command phase and each read.
        write(container(TYPE_COMMAND, code, txId, params), timeoutMs)
        // The data-out container reuses the command's code and transaction id and carries no
        // params.
        if (out != null) write(container(TYPE_DATA, code, txId, intArrayOf(), out), timeoutMs)

        var n = read(timeoutMs)
        var data: ByteArrayOutputStream? = null
        // A data phase comes first when the operation returns data; otherwise
        // this packet is already the response.
        if (n >= 12 && le16(buf, 4) == TYPE_DATA) {
            // The declared length is an unsigned u32 that counts the 12-byte header, so it is
            // widened to Long; for example, 0x00100000 means 1,048,564 bytes of body.
            val total = le32(buf, 0).toLong() and 0xFFFFFFFFL
            // Without a sink the body is buffered in memory, pre-sized from the
            // declared length and limited to 64 MB; a sink receives it streamed.
            if (sink == null && total - 12 > MAX_OBJECT_BODY)
                throw IOException("Camera answered 0x%04X with %d bytes, more than can be buffered".format(code, total - 12))
            // Pre-sizing is clamped at 0 so that a declared length below 12 cannot give a negative
            // capacity.
            val dest = sink ?: ByteArrayOutputStream(
                minOf(total - 12, MAX_OBJECT_BODY).coerceAtLeast(0).toInt())
            dest.write(buf, 12, n - 12)
            // received counts the header too, so it can be compared directly with total.
            var received = n.toLong()
            while (received < total) {
                // Later chunks wait at least 15 s.
                n = read(maxOf(timeoutMs, 15000))
                // read() has already skipped one zero-length packet, so a zero here means two in a
                // row. The data phase is then taken as ended, even if fewer bytes than declared
                // arrived.
                if (n == 0) break
                dest.write(buf, 0, n)
                received += n
            }
            // The response is always a separate container that follows the last data chunk.
            n = read(timeoutMs)
            // A streamed body was written to the sink, so the Response then carries no data.
            data = if (sink == null) dest as ByteArrayOutputStream else null
        }
        if (n < 12 || le16(buf, 4) != TYPE_RESPONSE)
            throw IOException("Camera answered 0x%04X with an unexpected packet".format(code))

        val length = le32(buf, 0)
        val rcode = le16(buf, 6)
        // The number of params is taken from the declared length and clamped to 0..5. For example,
        // a length of 20 gives (20 - 12) / 4 = 2 params.
        val rparams = IntArray(((length - 12) / 4).coerceIn(0, 5))
        for (i in rparams.indices) rparams[i] = le32(buf, 12 + i * 4)
        return Response(rcode, rparams, data?.toByteArray())
    }

    override val hasEventChannel: Boolean get() = epInt != null

    override fun readEvent(timeoutMs: Int): PtpEvent? {
        val e = epInt ?: return null
        // The buffer holds at least 64 bytes or one full packet, whichever is larger.
        val b = ByteArray(maxOf(64, e.maxPacketSize))
        // The interrupt endpoint is read with bulkTransfer; a timeout, a short packet or any
        // non-event container returns null.
        val n = conn.bulkTransfer(e, b, b.size, timeoutMs)
        return if (n >= 12 && le16(b, 4) == TYPE_EVENT) PtpEvent(le16(b, 6),
            if (n >= 16) le32(b, 12) else 0) else null
    }

    /** Releases the interface and closes the connection, ignoring failures. */
    override fun close() {
        // Each step is wrapped separately so a failed release still closes the connection.
        runCatching { conn.releaseInterface(intf) }
        runCatching { conn.close() }
    }

    private fun write(bytes: ByteArray, timeoutMs: Int) {
        // A short write counts as a failure just like an error.
        if (conn.bulkTransfer(epOut, bytes, bytes.size, timeoutMs) != bytes.size)
            throw IOException("USB write failed")
    }

    /** One bulk read; a zero-length packet is read past once. */
    private fun read(timeoutMs: Int): Int {
        val first = bulkIn(timeoutMs)
        // Only one zero-length packet is skipped. A second one returns 0 to the caller.
        return if (first != 0) first else bulkIn(timeoutMs)
    }

    private fun bulkIn(timeoutMs: Int): Int {
        val t0 = System.currentTimeMillis()
        var n = conn.bulkTransfer(epIn, buf, readSize, timeoutMs)
        // Timing matters here. With a 5000 ms timeout, a failure after 30 ms counts as a refusal
        // and retries with small reads, while a failure after 4 s falls through as a timeout. Once
        // lowered, readSize stays at 16 KB for this connection.
        if (n < 0 && readSize > SMALL_READ && System.currentTimeMillis() - t0 < timeoutMs / 2) {
            // A large read that fails well before the timeout is taken as the
            // device refusing the size: switch to small reads and try again.
            readSize = SMALL_READ
            onNote?.invoke("This tablet refused large USB reads; using 16 KB reads")
            n = conn.bulkTransfer(epIn, buf, readSize, timeoutMs)
        }
        if (n < 0) {
            val took = System.currentTimeMillis() - t0
            // A failure within 200 ms of the timeout is reported as a timeout; anything earlier is
            // reported as a refusal.
            throw IOException(if (took >= timeoutMs - 200) "USB read timed out after ${took} ms"
                              else "USB read refused after ${took} ms")
        }
        return n
    }

    /**
     * Reset the PTP device and clear both bulk endpoints.
     *
     * Returns a line for the log with the result of each control transfer.
     */
    override fun resetLink(): String {
        synchronized(lock) {
            // The session is dropped; transaction ids restart once one is opened again.
            inSession = false; tid = 0
            // 0x21 is a host-to-device class request addressed to the interface, with wIndex set
            // to the interface id.
            val req = conn.controlTransfer(0x21, 0x66, 0, intfId, null, 0, 2000)   // DEVICE_RESET
            // CLEAR_FEATURE(ENDPOINT_HALT) on bulk-in and bulk-out.
            val a = conn.controlTransfer(0x02, 0x01, 0, epIn.address, null, 0, 1000)
            val b = conn.controlTransfer(0x02, 0x01, 0, epOut.address, null, 0, 1000)
            // Drain what the camera still has queued, at most four reads.
            for (i in 0 until 4) if (conn.bulkTransfer(epIn, buf, SMALL_READ, 200) <= 0) break
            return "reset $req, clear $a/$b"
        }
    }

    /** Endpoint addresses, packet sizes and the current read size, for diagnostics. */
    override fun describe(): String {
        return "USB bulk in ${epIn.addr()} (${epIn.maxPacketSize} B), out ${epOut.addr()} " +
            "(${epOut.maxPacketSize} B), events ${epInt?.addr() ?: "none"}, " +
            "read size ${readSize / 1024} KB"
    }

    private fun UsbEndpoint.addr() = "0x%02X".format(address)

    /** A PTP response: its code, up to five params, and the buffered data phase if there was one. */
    class Response(val code: Int, val params: IntArray, val data: ByteArray?) {
        val ok: Boolean get() = code == RC_OK
    }

    companion object {
        // PTP container types
        const val TYPE_COMMAND  = 1
        const val TYPE_DATA     = 2
        const val TYPE_RESPONSE = 3
        const val TYPE_EVENT    = 4

        /** Read size used when a device refuses large bulk reads. */
        const val SMALL_READ = 16 * 1024

        // Response codes
        const val RC_OK = 0x2001
        /** PTP "Device Busy". */
        const val RC_DEVICE_BUSY = 0x2019
        const val RC_SESSION_ALREADY_OPEN = 0x201E
        const val RC_NIKON_NOT_LIVE_VIEW = 0xA00B
        const val RC_CANON_NOT_READY = 0xA102

        // Vendor extension ids
        const val VENDOR_NIKON = 0x000A
        const val VENDOR_CANON = 0x000B
        const val VENDOR_SONY = 0x0011
        const val USB_VID_SONY = 0x054C

        // Object formats
        const val FMT_ASSOCIATION = 0x3001
        const val FMT_EXIF_JPEG = 0x3801

        // Generic (vanilla PTP) operation codes
        const val OC_GET_DEVICE_INFO    = 0x1001
        const val OC_OPEN_SESSION       = 0x1002
        const val OC_CLOSE_SESSION      = 0x1003
        const val OC_GET_STORAGE_IDS    = 0x1004
        const val OC_GET_OBJECT_HANDLES = 0x1007
        const val OC_GET_OBJECT_INFO    = 0x1008
        const val OC_GET_OBJECT         = 0x1009
        const val OC_INITIATE_CAPTURE   = 0x100E
        const val OC_GET_PARTIAL_OBJECT = 0x101B

        // Generic event codes
        const val EC_OBJECT_ADDED = 0x4002

        // Nikon operation codes
        const val OC_NIKON_CAPTURE              = 0x90C0
        const val OC_NIKON_CHECK_EVENT          = 0x90C7
        const val OC_NIKON_DEVICE_READY         = 0x90C8
        const val OC_NIKON_START_LIVE_VIEW      = 0x9201
        const val OC_NIKON_END_LIVE_VIEW        = 0x9202
        const val OC_NIKON_GET_LIVE_VIEW_IMAGE  = 0x9203
        const val OC_NIKON_CAPTURE_REC_IN_MEDIA = 0x9207
        // Nikon event codes
        const val EC_NIKON_OBJECT_ADDED_IN_SDRAM = 0xC101

        // Canon EOS operation codes
        const val OC_CANON_EOS_GET_PARTIAL_OBJECT  = 0x9107
        const val OC_CANON_EOS_REMOTE_RELEASE      = 0x910F
        const val OC_CANON_EOS_SET_PROP_EX         = 0x9110
        const val OC_CANON_EOS_SET_REMOTE_MODE     = 0x9114
        const val OC_CANON_EOS_SET_EVENT_MODE      = 0x9115
        const val OC_CANON_EOS_GET_EVENT           = 0x9116
        const val OC_CANON_EOS_TRANSFER_COMPLETE   = 0x9117
        const val OC_CANON_EOS_REMOTE_RELEASE_ON   = 0x9128
        const val OC_CANON_EOS_REMOTE_RELEASE_OFF  = 0x9129
        const val OC_CANON_EOS_GET_VIEWFINDER_DATA = 0x9153
        // Canon EOS event codes
        const val EC_CANON_EOS_OBJECT_ADDED       = 0xC181
        const val EC_CANON_EOS_REQUEST_TRANSFER   = 0xC186
        const val EC_CANON_EOS_PROP_CHANGED       = 0xC189
        const val EC_CANON_EOS_OBJECT_ADDED_64    = 0xC1A7
        const val EC_CANON_EOS_REQUEST_TRANSFER_64 = 0xC1A9
        // Canon EOS device properties and their values
        const val DPC_CANON_EOS_CAPTURE_DESTINATION = 0xD11C
        const val DPC_CANON_EOS_EVF_OUTPUT_DEVICE   = 0xD1B0
        const val DPC_CANON_EOS_EVF_MODE            = 0xD1B1
        const val CANON_EVF_CAMERA = 1
        const val CANON_EVF_HOST   = 2

        // Sony operation codes
        const val OC_SONY_SDIO_CONNECT                 = 0x9201
        const val OC_SONY_GET_EXT_DEVICE_INFO          = 0x9202
        const val OC_SONY_GET_DEVICE_PROP_DESC         = 0x9203
        const val OC_SONY_SET_DEVICE_PROP_VALUE        = 0x9205
        const val OC_SONY_CONTROL_DEVICE               = 0x9207
        const val OC_SONY_GET_ALL_EXT_DEVICE_PROP_INFO = 0x9209
        // Sony event codes
        const val EC_SONY_OBJECT_ADDED   = 0xC201
        const val EC_SONY_OBJECT_REMOVED = 0xC202
        const val EC_SONY_PROP_CHANGED   = 0xC203
        // Sony device properties
        const val DPC_SONY_OBJECT_IN_MEMORY = 0xD215
        const val DPC_SONY_S1_HALF_PRESS    = 0xD2C1
        const val DPC_SONY_S2_RELEASE       = 0xD2C2
        /** Button values for the S1/S2 properties. */
        const val SONY_BUTTON_UP   = 0x0001
        const val SONY_BUTTON_DOWN = 0x0002
        // Sony fixed object handles
        const val SONY_SHOT_HANDLE      = -0x3FFF   // 0xFFFFC001
        const val SONY_LIVE_VIEW_HANDLE = -0x3FFE   // 0xFFFFC002
        // Sony extension protocol versions
        const val SONY_PROTOCOL_200 = 200
        const val SONY_PROTOCOL_300 = 300

        /** A u16 value as two little-endian bytes. */
        fun sonyU16(value: Int) = byteArrayOf((value and 0xFF).toByte(), ((value shr 8) and 0xFF).toByte())

        /** Shutter press as Sony property steps: half press, full press, release both; each with its settle time. */
        fun sonyShutterSequence(): List<SonyStep> = listOf(
            SonyStep(DPC_SONY_S1_HALF_PRESS, SONY_BUTTON_DOWN, 350),
            SonyStep(DPC_SONY_S2_RELEASE,    SONY_BUTTON_DOWN, 120),
            SonyStep(DPC_SONY_S2_RELEASE,    SONY_BUTTON_UP,   60),
            SonyStep(DPC_SONY_S1_HALF_PRESS, SONY_BUTTON_UP,   0),
        )

        /** Shots waiting, from the ObjectInMemory value: the low 16 bits above 0x8000, else none. */
        fun sonyShotsWaiting(value: Long?): Int {
            // For example, 0x8003 gives 3, while 0x8000 or anything below it gives 0.
            if (value == null) return 0
            val v = value.toInt() and 0xFFFF
            return if (v > 0x8000) v - 0x8000 else 0
        }

        /** Sony extension info: u16 version, then the property list and, if present, the control list. */
        fun parseSonyExtInfo(d: ByteArray?): SonyExtInfo? {
            if (d == null || d.size < 2) return null
            val r = PtpReader(d)
            val version = r.u16()
            val props = r.u16Array()
            // The control list is read only if bytes remain after the property list.
            val controls = if (r.pos < d.size) r.u16Array() else IntArray(0)
            return SonyExtInfo(version, props.toSet(), controls.toSet())
        }

        /**
         * Current values from a Sony all-properties blob. Enumeration forms are
         * read both with one and with two value lists; the reading that parses
         * more entries wins, or on a tie the one that ends exactly at the end.
         */
        fun parseSonyProps(d: ByteArray?): Map<Int, Long> {
            if (d == null || d.size < 8) return emptyMap()
            val single = sonyPropsPass(d, false)
            val dual = sonyPropsPass(d, true)
            // The first test covers more entries; otherwise dual wins only on a tie, when it ends
            // exactly at d.size and single does not. For example, 40 entries each, with dual
            // ending at the end and single stopping short, picks dual.
            val best = if (dual.parsed > single.parsed || single.parsed <= dual.parsed &&
                dual.end == d.size && single.end != d.size) dual else single
            return best.values
        }

        private fun sonyPropsPass(d: ByteArray, dualEnum: Boolean): SonyPass {
            // The count is unsigned u32 at offset 0, and the entries start at offset 8.
            val count = le32(d, 0).toLong() and 0xFFFFFFFFL
            val values = LinkedHashMap<Int, Long>()
            var o = 8
            var parsed = 0
            while (parsed < count && o + 6 <= d.size) {
                val start = o
                val code = le16(d, o)
                val type = le16(d, o + 2)
                // A code outside the 0x5000 and 0xD000 ranges is taken as a misread and ends the
                // pass.
                if (code !in 0x5000 until 0x6000 && code !in 0xD000 until 0xE000) break
                // 6-byte header, then the default value, the current value and the form.
                o += 6
                o = skipValue(d, o, type)
                if (o < 0) break
                val cur = readValue(d, o, type)
                o = skipValue(d, o, type)
                // The form byte must still be inside the data.
                if (o < 0 || o >= d.size) break
                val form = d[o].toInt() and 0xFF
                o++
                when (form) {
                    0 -> Unit
                    // The range form holds three values of the property's type: minimum, maximum
                    // and step.
                    1 -> o = skipValue(d, skipValue(d, skipValue(d, o, type), type), type)
                    2 -> {
                        o = skipEnum(d, o, type)
                        // With dualEnum, a second u16-counted list is read straight after the
                        // first.
                        if (dualEnum && o >= 0) o = skipEnum(d, o, type)
                    }
                    else -> o = -1
                }
                // A failed entry rolls the offset back to its own start, so end marks the first
                // unparsed entry and that entry's value is not stored.
                if (o < 0) {
                    o = start
                    break
                }
                // cur is null for strings, arrays and 128-bit types. Those entries still count as
                // parsed but have no value.
                if (cur != null) values[code] = cur
                parsed++
            }
            return SonyPass(values, parsed, o)
        }

        private fun skipEnum(d: ByteArray, at: Int, type: Int): Int {
            if (at < 0 || at + 2 > d.size) return -1
            var p = at + 2
            for (i in 0 until le16(d, at)) {
                p = skipValue(d, p, type)
                if (p < 0) return -1
            }
            return p
        }

        /**
         * Only the low 12 bits pick the element size, so an array type such as 0x4004 gives the
         * size of its element type 4, which is 2 bytes.
         */
        private fun typeSize(type: Int): Int = when (type and 0xFFF) {
            1, 2 -> 1; 3, 4 -> 2; 5, 6 -> 4; 7, 8 -> 8; 9, 10 -> 16; else -> -1
        }

        /** Offset after a value of [type] at [at], or -1 if it doesn't fit. */
        private fun skipValue(d: ByteArray, at: Int, type: Int): Int {
            if (at < 0) return -1
            val end = when {
                // String: u8 character count, then UTF-16 characters.
                type == 0xFFFF -> if (at < d.size) at + 1 + (d[at].toInt() and 0xFF) * 2 else -1
                // Array: u32 element count, then the elements.
                (type and 0xF000) == 0x4000 -> {
                    // An array's end is clamped to Int.MAX_VALUE so a huge element count cannot
                    // wrap; the range check below then rejects it.
                    val sz = typeSize(type)
                    if (sz > 0 && at + 4 <= d.size)
                        (at + 4 + (le32(d, at).toLong() and 0xFFFFFFFFL) * sz)
                            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                    else -1
                }
                (type and 0xF000) == 0 -> {
                    val sz = typeSize(type)
                    if (sz <= 0) -1 else at + sz
                }
                else -> -1
            }
            // Every result is bounded by d.size, so callers only need to check for -1.
            return if (end >= 0 && end <= d.size) end else -1
        }

        private fun readValue(d: ByteArray, at: Int, type: Int): Long? {
            if ((type and 0xF000) != 0 || at < 0) return null
            return when (type) {
                // Odd type codes are signed and sign-extend, while even ones are masked to
                // unsigned. Types 7 and 8 are read the same way, as a 64-bit value.
                1 -> d.getOrNull(at)?.toLong()
                2 -> d.getOrNull(at)?.let { it.toLong() and 0xFFL }
                3 -> if (at + 2 <= d.size) le16(d, at).toShort().toLong() else null
                4 -> if (at + 2 <= d.size) le16(d, at).toLong() else null
                5 -> if (at + 4 <= d.size) le32(d, at).toLong() else null
                6 -> if (at + 4 <= d.size) le32(d, at).toLong() and 0xFFFFFFFFL else null
                7, 8 -> if (at + 8 <= d.size)
                    (le32(d, at).toLong() and 0xFFFFFFFFL) or (le32(d, at + 4).toLong() shl 32) else null
                else -> null
            }
        }

        /** Sony live-view object: u32 offset and u32 length of the JPEG, else a JPEG scan. */
        fun sonyLiveViewJpeg(d: ByteArray?): ByteArray? {
            if (d == null || d.size < 8) return null
            val off = le32(d, 0).toLong() and 0xFFFFFFFFL
            val len = le32(d, 4).toLong() and 0xFFFFFFFFL
            if (off >= 8 && len > 4 && off + len <= d.size &&
                d[off.toInt()] == 0xFF.toByte() && d[off.toInt() + 1] == 0xD8.toByte())
                // The length is used only when the span fits in the data and starts with FF D8;
                // otherwise the whole object is scanned.
                return d.copyOfRange(off.toInt(), (off + len).toInt())
            return extractJpeg(d)
        }

        /** Canon EOS SetPropValueEx payload: [u32 size = 12][u32 prop][u32 value]. */
        fun canonPropEx(prop: Int, value: Int): ByteArray =
            ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putInt(prop).putInt(value).array()

        /**
         * Canon EOS GetEvent data: self-sized blocks [u32 size][u32 type][payload],
         * ended by an 8-byte block of type 0.
         */
        fun parseCanonEvents(d: ByteArray?): CanonEvents {
            val objects = ArrayList<CanonObject>()
            val props = LinkedHashMap<Int, Int>()
            if (d == null) return CanonEvents(objects, props)
            var o = 0
            while (o + 8 <= d.size) {
                val size = le32(d, o)
                val type = le32(d, o + 4)
                // A size below 8 stops the walk, as does any size that reaches past the data or a
                // block of type 0 with size 8. That also covers sizes of 2^31 or more, since they
                // read as negative.
                if (size < 8 || o + size > d.size || size == 8 && type == 0) break
                when (type) {
                    EC_CANON_EOS_OBJECT_ADDED, EC_CANON_EOS_REQUEST_TRANSFER,
                    EC_CANON_EOS_OBJECT_ADDED_64, EC_CANON_EOS_REQUEST_TRANSFER_64 -> {
                        // Handle at +8, format u16 at +16, object size u32 at +28, name from +40;
                        // the 64-bit variants yield only the handle and format.
                        if (size >= 12) {
                            val wide = type == EC_CANON_EOS_OBJECT_ADDED_64 ||
                                type == EC_CANON_EOS_REQUEST_TRANSFER_64
                            val fmt = if (size >= 18) le16(d, o + 16) else 0
                            val len = if (!wide && size >= 32) le32(d, o + 28).toLong() and 0xFFFFFFFFL else 0L
                            val name = if (!wide && size > 40) asciiz(d, o + 40, o + size) else ""
                            // ram is true only for the two RequestTransfer event codes.
                            val ram = type == EC_CANON_EOS_REQUEST_TRANSFER ||
                                type == EC_CANON_EOS_REQUEST_TRANSFER_64
                            objects += CanonObject(le32(d, o + 8), fmt, len, name, ram)
                        }
                    }
                    EC_CANON_EOS_PROP_CHANGED -> {
                        // Property code at +8, value at +12; a later change of the same property
                        // overwrites an earlier one.
                        if (size >= 16) props[le32(d, o + 8)] = le32(d, o + 12)
                    }
                }
                o += size
            }
            return CanonEvents(objects, props)
        }

        /** Canon EOS viewfinder data: the JPEG in the first type-1 block, else a JPEG scan. */
        fun canonViewfinderJpeg(d: ByteArray?): ByteArray? {
            if (d == null || d.size < 8) return null
            var o = 0
            while (o + 8 <= d.size) {
                val size = le32(d, o)
                val type = le32(d, o + 4)
                if (size < 8 || o + size > d.size) break
                // The JPEG must start at the payload itself, at +8, with FF D8.
                if (type == 1 && size > 10 && d[o + 8] == 0xFF.toByte() && d[o + 9] == 0xD8.toByte())
                    return d.copyOfRange(o + 8, o + size)
                o += size
            }
            return extractJpeg(d)
        }

        /** A NUL-terminated printable ASCII string; empty if any other byte comes first. */
        private fun asciiz(d: ByteArray, from: Int, to: Int): String {
            val sb = StringBuilder()
            for (i in from until minOf(to, d.size)) {
                val ch = d[i].toInt() and 0xFF
                if (ch == 0) break
                // Any byte outside 32..126 before the NUL discards the whole name.
                if (ch !in 32 until 127) return ""
                sb.append(ch.toChar())
            }
            return sb.toString()
        }

        /**
         * A PTP container: [u32 length][u16 type][u16 code][u32 tid], the params
         * as little-endian u32, then the payload as-is.
         *
         * @param type [TYPE_COMMAND], [TYPE_DATA], [TYPE_EVENT] or [TYPE_RESPONSE]
         * @param code the operation, response or event code
         * @param tid  the transaction ID
         * @param params u32 params written after the tid
         * @param payload optional bytes appended as-is (the data-out phase)
         */
        fun container(type: Int, code: Int, tid: Int, params: IntArray,
                      payload: ByteArray? = null): ByteArray {
            // For example, 2 params and no payload make a 20-byte container.
            val len = 12 + params.size * 4 + (payload?.size ?: 0)
            val b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
            // Type and code are truncated to 16 bits; the length and tid are full u32.
            b.putInt(len).putShort(type.toShort()).putShort(code.toShort()).putInt(tid)
            for (p in params) b.putInt(p)
            payload?.let { b.put(it) }
            return b.array()
        }

        /** Little-endian u16: the byte order PTP uses for every field on the wire. */
        fun le16(b: ByteArray, o: Int): Int = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

        /** Little-endian u32. */
        fun le32(b: ByteArray, o: Int): Int = le16(b, o) or (le16(b, o + 2) shl 16)

        /** Nikon event data: u16 count, then 6-byte entries of u16 code and u32 param. */
        fun parseNikonEvents(d: ByteArray?): List<PtpEvent> {
            if (d == null || d.size < 2) return emptyList()
            val n = le16(d, 0)
            val out = ArrayList<PtpEvent>(n)
            for (k in 0 until n) {
                val o = 2 + k * 6
                // Entries beyond the data are dropped, so fewer than the declared count may come
                // back.
                if (o + 6 > d.size) break
                out += PtpEvent(le16(d, o), le32(d, o + 2))
            }
            return out
        }

        /** A PTP u32 array: [u32 count][count × u32], clipped to the data present. */
        fun parseU32Array(d: ByteArray?): IntArray {
            if (d == null || d.size < 4) return IntArray(0)
            // The count is clipped to the whole u32 values present; a count of 2^31 or more reads
            // as negative and yields an empty array.
            val n = le32(d, 0).coerceAtMost((d.size - 4) / 4)
            return IntArray(maxOf(0, n)) { le32(d, 4 + it * 4) }
        }

        /**
         * The span from the first SOI (FF D8 FF) to the last EOI (FF D9) after it,
         * or to the end of the buffer if there is no EOI.
         */
        fun extractJpeg(d: ByteArray?): ByteArray? {
            if (d == null || d.size < 4) return null
            var s = -1
            for (i in 0 until d.size - 2)
                if (d[i] == 0xFF.toByte() && d[i + 1] == 0xD8.toByte() && d[i + 2] == 0xFF.toByte()) { s = i; break }
            if (s < 0) return null
            // The scan runs backward, so the last EOI after the SOI wins, and it never looks
            // before s + 2.
            var e = d.size; for (i in d.size - 2 downTo s + 2) if (d[i] == 0xFF.toByte() && d[i + 1] == 0xD9.toByte()) { e = i + 2; break }
            return d.copyOfRange(s, e)
        }

        /** One reading of a Sony property blob: values, entries parsed, and the offset it stopped at. */
        private class SonyPass(val values: Map<Int, Long>, val parsed: Int, val end: Int)
    }
}

/**
 * This limit applies only to bodies buffered in memory; streaming to a sink has no limit.
 */
private const val MAX_OBJECT_BODY = 64L * 1024 * 1024
