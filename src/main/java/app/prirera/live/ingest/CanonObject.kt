package app.prirera.live.ingest

/** CANON object-info dataset: handle, format, size, filename, in-RAM flag. */
data class CanonObject(val handle: Int, val format: Int, val size: Long, val name: String, val inRam: Boolean) {
    // JPEG by format code 0x3801 or by file extension
    val isJpeg get() = format == PtpUsb.FMT_EXIF_JPEG || name.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }
}
