/*
 * Decodes the ObjectInfo fields the ingest code uses: storage id, format, size and filename. All
 * other fields are skipped, and isJpeg also accepts .jpg/.jpeg names.
 */
package app.prirera.live.ingest

/** The ObjectInfo bytes we care about: storage, format, compressed size, filename. */
internal data class PtpObjectInfo(val storage: Int, val format: Int, val size: Long, val name: String) {
    val isFolder get() = format == PtpUsb.FMT_ASSOCIATION
    val isJpeg get() = format == PtpUsb.FMT_EXIF_JPEG || name.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }

    companion object {
        fun parse(d: ByteArray): PtpObjectInfo {
            val r = PtpReader(d)
            // The size is masked as unsigned, so 0xFFFFFFFF becomes 4294967295, not -1.
            val storage = r.u32(); val format = r.u16(); r.u16(); val size = r.u32().toLong() and 0xFFFFFFFFL
            r.u16(); r.u32(); r.u32(); r.u32(); r.u32(); r.u32(); r.u32(); r.u32(); r.u16(); r.u32(); r.u32()
            return PtpObjectInfo(storage, format, size, r.str())
        }
    }
}
