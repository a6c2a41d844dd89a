package app.prirera.live.ingest

/** Parsed GetDeviceInfo — what the camera advertises. */
data class PtpDeviceInfo(
    val vendorId: Int,
    val operations: Set<Int>,
    val events: Set<Int>,
    val manufacturer: String,
    val model: String,
    val version: String,
    val usbVendorId: Int = 0,   // USB idVendor, 0 when unknown
) {
    val isNikon: Boolean get() = vendorId == PtpUsb.VENDOR_NIKON ||
        manufacturer.contains("Nikon", ignoreCase = true)
    val isCanon: Boolean get() = vendorId == PtpUsb.VENDOR_CANON || manufacturer.contains("Canon", ignoreCase = true)

    /** A Canon that advertises the EOS vendor operation 0x9116. */
    val isCanonEos: Boolean get() = isCanon && supports(PtpUsb.OC_CANON_EOS_GET_EVENT)

    /** Sony by vendor id, USB vendor id 0x054C or manufacturer name; never a Nikon or Canon. */
    val isSony: Boolean get() = !isNikon && !isCanon && (
        vendorId == PtpUsb.VENDOR_SONY || usbVendorId == PtpUsb.USB_VID_SONY ||
            manufacturer.contains("Sony", ignoreCase = true))

    /** A Sony that advertises the vendor operations 0x9201 and 0x9202. */
    val isSonyRemote: Boolean get() = isSony &&
        supports(PtpUsb.OC_SONY_SDIO_CONNECT) &&
        supports(PtpUsb.OC_SONY_GET_EXT_DEVICE_INFO)

    /** Maker name; for an unknown maker the first word of the manufacturer, or "Camera" when blank. */
    val brand: String get() = when {
        // A maker matching several checks takes the first: Nikon, then Canon.
        isNikon -> "Nikon"
        isCanon -> "Canon"
        isSony -> "Sony"
        else -> manufacturer.substringBefore(' ').ifBlank { "Camera" }
    }

    /** Camera name for display: the marketing name for a known Sony model, else the raw model. */
    val displayModel: String get() = if (isSony) sonyModelName(model) else model

    fun supports(op: Int) = op in operations

    companion object {
        /** Sony model code → marketing name. */
        private val SONY_MODELS = mapOf(
            "ILCE-7M5" to "α7 V",
            "ILCE-7M4" to "α7 IV",
            "ILCE-7M3" to "α7 III",
            "ILCE-7RM5" to "α7R V",
            "ILCE-7RM4" to "α7R IV",
            "ILCE-7RM4A" to "α7R IVA",
            "ILCE-7SM3" to "α7S III",
            "ILCE-7CM2" to "α7C II",
            "ILCE-7CR" to "α7CR",
            "ILCE-7C" to "α7C",
            "ILCE-1" to "α1",
            "ILCE-1M2" to "α1 II",
            "ILCE-9M3" to "α9 III",
            "ILCE-9M2" to "α9 II",
            "ILCE-6700" to "α6700",
            "ILME-FX3" to "FX3",
            "ILME-FX30" to "FX30",
        )

        /** The marketing name for a Sony model code (e.g. "ILCE-7RM4A" → "α7R IVA", "ILME-FX3" → "FX3").
         *  Falls back to the raw model when unmapped. */
        fun sonyModelName(model: String): String {
            // Lookup ignores case and surrounding spaces, so " ilce-7m4" finds "α7 IV"; an
            // unmapped model is returned untrimmed.
            val code = model.trim().uppercase()
            return SONY_MODELS[code] ?: model
        }

        fun parse(d: ByteArray): PtpDeviceInfo {
            val r = PtpReader(d)
            // Fields are read in dataset order: standard version, vendor extension id, extension
            // version, description and functional mode; skipped ones are still read to advance the
            // reader.
            r.u16(); val vendorId = r.u32(); r.u16(); r.str(); r.u16()
            val ops = r.u16Array().toSet()
            // After events come three more arrays (device properties, capture formats, image
            // formats), skipped before the three strings.
            val ev = r.u16Array().toSet(); r.u16Array(); r.u16Array(); r.u16Array()
            // usbVendorId is left at 0, so isSony then relies on vendorId or the manufacturer
            // name.
            return PtpDeviceInfo(vendorId, ops, ev, r.str(), r.str(), r.str())
        }
    }
}
