package app.prirera.live.ingest

/** Little-endian PTP dataset reader (PTP DeviceInfo/StorageInfo/ObjectInfo are LE arrays of u16/u32). */
internal class PtpReader(private val d: ByteArray) {
    var pos = 0
    fun u8(): Int = if (pos < d.size) d[pos++].toInt() and 0xFF else 0
    /**
     * Short input yields 0 and pins pos at the end, so a truncated dataset reads as zeros instead
     * of throwing.
     */
    fun u16(): Int { if (pos + 2 <= d.size) { val v = PtpUsb.le16(d, pos); pos += 2; return v }; pos = d.size; return 0 }
    fun u32(): Int { if (pos + 4 <= d.size) { val v = PtpUsb.le32(d, pos); pos += 4; return v }; pos = d.size; return 0 }
    /**
     * The count is capped at 4096, and a negative count gives an empty array.
     */
    fun u16Array(): IntArray { val n = u32().coerceIn(0, 4096); return IntArray(n) { u16() } }
    fun str(): String { // PTP string: 1-byte length in UTF-16 chars incl. terminating NUL; 0 = empty
        val len = u8(); if (len == 0) return ""
        val sb = StringBuilder()
        // len includes the terminating NUL, and NUL chars are dropped. "abc" has len 4.
        repeat(len) { val c = u16(); if (c != 0) sb.append(c.toChar()) }
        return sb.toString()
    }
}
