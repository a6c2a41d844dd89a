/*
 * Tests the static PTP helpers of PtpUsb's companion, PtpDeviceInfo, PtpObjectInfo and
 * LiveScheduler on byte arrays built by hand. The helper class B writes little-endian fields and
 * PTP-style arrays and strings, so each test can lay out a dataset field by field. It can also cut
 * a dataset short or make its counts lie. Most tests pair a well-formed case with truncated or
 * inconsistent input, to pin down how far each parser reads before it stops.
 */
package app.prirera.live.ingest

import app.prirera.live.ingest.LiveScheduler.Mode
import app.prirera.live.ingest.PtpUsb.Companion as P
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The USB camera payload parsers, on datasets built here byte by byte. */
class PtpParsersTest {
    /**
     * Builds byte arrays little-endian, as PTP data is laid out. Each writer returns this, so the
     * calls can be chained.
     */
    private class B {
        private val o = ByteArrayOutputStream()
        fun u8(v: Int) = apply { o.write(v) }
        fun u16(v: Int) = apply { u8(v and 0xFF); u8(v shr 8 and 0xFF) }
        /**
         * Writes the low 16 bits first, then the high 16 bits; 0xFFFFC001 becomes the bytes 01 C0
         * FF FF.
         */
        fun u32(v: Long) = apply { u16((v and 0xFFFF).toInt()); u16((v shr 16 and 0xFFFF).toInt()) }
        fun u32(v: Int) = u32(v.toLong() and 0xFFFFFFFFL)
        fun raw(vararg b: Int) = apply { b.forEach { u8(it) } }
        /**
         * A PTP array: a u32 element count followed by that many u16 values.
         */
        fun u16s(vararg v: Int) = apply { u32(v.size); v.forEach { u16(it) } }
        /**
         * A PTP string: one byte that counts the characters plus the terminating null, the
         * UTF-16LE characters, then a u16 zero. An empty string is a single 0 byte.
         */
        fun str(s: String) = apply { if (s.isEmpty()) u8(0) else { u8(s.length + 1); s.forEach { u16(it.code) }; u16(0) } }
        fun bytes(): ByteArray = o.toByteArray()
    }
    /**
     * A minimal JPEG shape: SOI (FF D8 FF E0), three filler bytes, then EOI (FF D9).
     */
    private val jpg = intArrayOf(0xFF, 0xD8, 0xFF, 0xE0, 1, 2, 3, 0xFF, 0xD9)
    private val jpgBytes = B().raw(*jpg).bytes()

    @Test
    fun containerAndLittleEndianFields() {
        // The expected size of 22 is a 12-byte header (u32 length, u16 type, u16 code, u32
        // transaction id) plus two u32 parameters at 12 and 16, plus 2 payload bytes. The -1 and
        // -2 values check that signed ints round-trip.
        val c = P.container(P.TYPE_COMMAND, 0x9116, -2, intArrayOf(1, -1), byteArrayOf(7, 8))
        assertEquals(22, c.size)
        assertEquals(listOf(22, 1, 0x9116, -2, 1, -1), listOf(P.le32(c, 0), P.le16(c, 4), P.le16(c, 6), P.le32(c, 8), P.le32(c, 12), P.le32(c, 16)))
        assertEquals(listOf<Byte>(7, 8), c.takeLast(2))
    }

    @Test
    fun arraysAndNikonEventsClipToTheData() {
        assertArrayEquals(intArrayOf(5, -1), P.parseU32Array(B().u32(2).u32(5).u32(-1).bytes()))
        // The count of 7 is larger than the data, so only the one whole u32 that follows is
        // returned. The two stray bytes are ignored.
        assertArrayEquals(intArrayOf(9), P.parseU32Array(B().u32(7).u32(9).raw(1, 2).bytes()))   // count > data
        // A count with the top bit set, and a buffer shorter than the count itself, both give an
        // empty array.
        assertEquals(0, P.parseU32Array(B().u32(0x80000000L).u32(1).bytes()).size + P.parseU32Array(byteArrayOf(1, 0, 0)).size)
        val ev = B().u16(3).u16(0xC101).u32(0xFFFFC001L).u16(0x4002).u32(42).raw(1, 2, 3).bytes()
        // Nikon events are a u16 count followed by u16 code, u32 parameter pairs. The parameter
        // 0xFFFFC001 is read as the signed int -0x3FFF. The three extra bytes after the declared
        // three events end the walk after two.
        assertEquals(listOf(PtpEvent(0xC101, -0x3FFF), PtpEvent(0x4002, 42)), P.parseNikonEvents(ev))
        assertEquals(0, P.parseNikonEvents(byteArrayOf(1)).size + P.parseNikonEvents(null).size)
    }

    @Test
    fun canonEventBlocks() {
        // A 48-byte block: u32 size 48, type, handle, a u32 field, u16 format 0x3801, 10 zero
        // bytes, u32 size 123456, 8 zero bytes, then the name padded with zeros to 8 bytes.
        fun added(type: Int, handle: Int, name: String) = B().u32(48).u32(type).u32(handle).u32(0x20001).u16(0x3801)
            .raw(*IntArray(10)).u32(123456).raw(*IntArray(8)).raw(*name.map { it.code }.toIntArray()).raw(*IntArray(8 - name.length)).bytes()
        // The OBJECT_ADDED_64 block is only 20 bytes and has no size or name field, so its object
        // gets size 0 and an empty name. REQUEST_TRANSFER marks the object with true.
        val d = added(P.EC_CANON_EOS_OBJECT_ADDED, 11, "A.JPG") + added(P.EC_CANON_EOS_REQUEST_TRANSFER, 12, "B\u0001") +
            B().u32(20).u32(P.EC_CANON_EOS_OBJECT_ADDED_64).u32(13).u32(0).u16(0x3801).u16(0).bytes() +
            B().u32(16).u32(P.EC_CANON_EOS_PROP_CHANGED).u32(0xD11C).u32(1).u32(16).u32(P.EC_CANON_EOS_PROP_CHANGED).u32(0xD11C).u32(4).bytes() +
            B().u32(8).u32(0).u32(16).u32(P.EC_CANON_EOS_PROP_CHANGED).u32(0xD1B0).u32(2).bytes()   // after the end block
        val ev = P.parseCanonEvents(d)
        assertEquals(listOf(
            CanonObject(11, 0x3801, 123456, "A.JPG", false),
            CanonObject(12, 0x3801, 123456, "", true),    // unprintable name dropped
            CanonObject(13, 0x3801, 0, "", false)), ev.objects)
        // When a property changes twice, only the last value (4) is kept.
        assertEquals(mapOf(0xD11C to 4), ev.props)
        // A block past the data, or below its header size, ends the walk.
        assertEquals(1, P.parseCanonEvents(added(P.EC_CANON_EOS_OBJECT_ADDED, 1, "X") + B().u32(99).u32(P.EC_CANON_EOS_OBJECT_ADDED).bytes()).objects.size)
        // A size of 4 is smaller than the block header, so nothing is read.
        assertEquals(0, P.parseCanonEvents(B().u32(4).u32(P.EC_CANON_EOS_OBJECT_ADDED).u32(1).bytes()).objects.size)
    }

    @Test
    fun liveViewFramesAndJpegScan() {
        // The first 24-byte block has type 2 and is skipped. The second block, of type 1, holds
        // the JPEG, and its size of 8 + 9 covers exactly the JPEG bytes.
        val frame = B().u32(24).u32(2).raw(*IntArray(16)).u32(8 + jpg.size).u32(1).raw(*jpg).bytes()
        assertArrayEquals(jpgBytes, P.canonViewfinderJpeg(frame))
        assertArrayEquals(jpgBytes, P.canonViewfinderJpeg(B().u32(500).u32(1).raw(*jpg).bytes()))   // bad size: scan
        // The Sony header gives the offset (12) and the length (9) of the JPEG. The trailing FF D9
        // is outside that span and is not returned, which a scan to the last EOI would have
        // included.
        assertArrayEquals(jpgBytes, P.sonyLiveViewJpeg(B().u32(12).u32(jpg.size).raw(0, 0, 0, 0).raw(*jpg).raw(0xFF, 0xD9).bytes()))
        assertArrayEquals(jpgBytes, P.sonyLiveViewJpeg(B().u32(8).u32(999).raw(*jpg).bytes()))       // span past the data: scan
        // Scan: first SOI (FF D8 FF) to the last EOI, else to the end.
        val twoEoi = B().raw(0xFF, 0xD8, 0, 0xFF, 0xD8, 0xFF, 1, 0xFF, 0xD9, 2, 0xFF, 0xD9, 3).bytes()
        // In twoEoi the bytes "FF D8 00" at 0 are not a full SOI. The first SOI starts at 3, and
        // the last EOI ends at 11, so bytes 3 to 11 are returned.
        assertArrayEquals(twoEoi.copyOfRange(3, 12), P.extractJpeg(twoEoi))
        // With no EOI, the scan runs from the SOI at 1 to the end of the data.
        assertArrayEquals(byteArrayOf(-1, -40, -1, 5), P.extractJpeg(B().raw(0, 0xFF, 0xD8, 0xFF, 5).bytes()))
        assertNull(P.extractJpeg(B().raw(1, 2, 3, 4, 5).bytes()))
        // A 7-byte Sony frame and a null Canon frame both give null.
        assertNull(P.sonyLiveViewJpeg(ByteArray(7)) ?: P.canonViewfinderJpeg(null))
    }

    @Test
    fun sonyExtInfoPropsAndShutter() {
        // The layout is a u16 version and then two u16 arrays. If the second array is missing,
        // that set is empty. Less than two bytes gives null.
        assertEquals(SonyExtInfo(300, setOf(0xD215, 0xD2C1), setOf(0xD2C2)), P.parseSonyExtInfo(B().u16(300).u16s(0xD215, 0xD2C1).u16s(0xD2C2).bytes()))
        assertEquals(SonyExtInfo(200, setOf(0x5005), emptySet()), P.parseSonyExtInfo(B().u16(200).u16s(0x5005).bytes()))
        assertNull(P.parseSonyExtInfo(byteArrayOf(1)))

        // Entries: u16 code, u16 type, u8 get/set, u8 visible, default, current, form.
        fun enumEntry(b: B, lists: Int) = b.u16(0x500E).u16(4).raw(1, 1).u16(2).u16(3).u8(2)
            .apply { repeat(lists) { u16(2).u16(2).u16(3) } }
        fun tail(b: B) = b.u16(0xD215).u16(4).raw(1, 1).u16(0).u16(0x8002).u8(0)
            .u16(0x5010).u16(3).raw(1, 1).u16(0).u16(0xFFFF).u8(1).u16(0).u16(9).u16(1)   // signed, range form
            .u16(0xD20D).u16(0xFFFF).raw(1, 1).str("a").str("bc").u8(0)                     // string: no value
        val expected = mapOf(0x500E to 3L, 0xD215 to 0x8002L, 0x5010 to -1L)
        for (lists in 1..2) {
            // The blob starts with a u32 entry count of 4 and a second u32. The result has to be
            // the same whether one or two enum lists follow.
            val blob = tail(enumEntry(B().u32(4).u32(0), lists)).bytes()
            assertEquals("enum lists: $lists", expected, P.parseSonyProps(blob))
        }
        // A count beyond the data stops there; a broken entry is not stored.
        assertEquals(mapOf(0x500E to 3L), P.parseSonyProps(enumEntry(B().u32(9).u32(0), 1).u16(0xD215).u16(4).raw(1, 1).u16(0).bytes()))
        // Seven bytes do not hold the 8-byte header, so the map is empty.
        assertEquals(emptyMap<Int, Long>(), P.parseSonyProps(ByteArray(7)))
        // These four cases pin the count down: no value, 0x8000 and 0x0005 give 0, and 0x18003
        // gives 3.
        assertEquals(listOf(0, 0, 0, 3), listOf(null, 0x8000L, 0x0005L, 0x18003L).map { P.sonyShotsWaiting(it) })
        // Half press, full press, then release in reverse order.
        assertEquals(listOf(P.DPC_SONY_S1_HALF_PRESS to 2, P.DPC_SONY_S2_RELEASE to 2, P.DPC_SONY_S2_RELEASE to 1, P.DPC_SONY_S1_HALF_PRESS to 1),
            P.sonyShutterSequence().map { it.prop to it.value })
    }

    @Test
    fun deviceAndObjectInfo() {
        // A PTP DeviceInfo dataset: standard version, vendor extension id, extension version and
        // description, functional mode, then the operations, events, properties and the two format
        // arrays. Manufacturer, model and version strings come last.
        fun info(vendor: Int, maker: String, model: String, vararg ops: Int) = PtpDeviceInfo.parse(
            B().u16(100).u32(vendor).u16(100).str("ext").u16(0).u16s(*ops).u16s(0x4002).u16s(0x5001).u16s().u16s(0x3801)
                .str(maker).str(model).str("1.0").bytes())
        val sony = info(0x11, "Sony Corporation", "ILCE-7M4", 0x1001, 0x9201, 0x9202)
        // The raw "ILCE-7M4" model is shown as "α7 IV", and the brand "Sony" is taken from "Sony
        // Corporation".
        assertEquals(listOf(setOf(0x1001, 0x9201, 0x9202), setOf(0x4002), "Sony Corporation", "1.0", true, "Sony", "α7 IV"),
            listOf(sony.operations, sony.events, sony.manufacturer, sony.version, sony.isSonyRemote, sony.brand, sony.displayModel))
        // With the short maker name and only one of the two operations, the device is not treated
        // as a Sony remote.
        assertFalse(info(0x11, "Sony", "ILCE-7M4", 0x9201).isSonyRemote)
        // Nikon and Canon are never Sony.
        val nikon = info(0x11, "Nikon Corporation", "Z 6", 0x9201, 0x9202)
        assertEquals(listOf(true, false, "Nikon", "Z 6"), listOf(nikon.isNikon, nikon.isSony, nikon.brand, nikon.displayModel))
        assertTrue(info(0x0B, "", "EOS R6", 0x9116).isCanonEos)
        assertFalse(info(0x0B, "Canon Inc.", "PowerShot", 0x1001).isCanonEos)
        // With no maker name, the USB vendor id set through copy() is enough to make it a Sony
        // remote.
        assertTrue(info(6, "", "ZV-E10", 0x9201, 0x9202).copy(usbVendorId = 0x054C).isSonyRemote)
        // The brand is the first word of the maker name. With no maker name and vendor 6 it falls
        // back to "Camera".
        assertEquals(listOf("FUJIFILM", "Camera"), listOf(info(0xE, "FUJIFILM Corp", "X-T5").brand, info(6, "", "X").brand))
        // Truncated: what is present is read, the rest is empty.
        val cut = PtpDeviceInfo.parse(B().u16(100).u32(0x0A).u16(0).str("x").u16(0).u32(5000).u16(0x90C0).bytes())
        assertEquals(listOf(10, setOf(0x90C0, 0), ""), listOf(cut.vendorId, cut.operations, cut.manufacturer))

        // A PTP ObjectInfo: storage id, format, protection, compressed size, then the thumbnail
        // and image fields, and the file name last.
        fun obj(format: Int, name: String) = PtpObjectInfo.parse(B().u32(0x10001).u16(format).u16(0).u32(0xFFFFFFF0L)
            .u16(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u16(0).u32(0).u32(0).str(name).bytes())
        // The size 0xFFFFFFF0 stays positive because it is kept as an unsigned value in a Long.
        assertEquals(PtpObjectInfo(0x10001, 0x3000, 0xFFFFFFF0L, "DSC_0001.JPG"), obj(0x3000, "DSC_0001.JPG"))
        // Format 0x3000 counts as JPEG only with a .jpeg/.jpg name, while 0x3801 counts as JPEG
        // whatever the name. 0x3001 is a folder.
        assertTrue(obj(0x3000, "a.jpeg").isJpeg && obj(0x3801, "").isJpeg && obj(0x3001, "DCIM").isFolder)
        assertFalse(obj(0x3000, "a.NEF").isJpeg)
        // Twenty zero bytes end before the file name, so the name comes back empty.
        assertEquals("", PtpObjectInfo.parse(ByteArray(20)).name)
    }

    @Test
    fun liveScheduler() {
        val gap = LiveScheduler.IDLE_GAP_MS
        // The five calls differ in the first two flags, in the third argument (just below or at
        // IDLE_GAP_MS) and in the last flag. Only the case with the gap reached and the last flag
        // true gives SLICE.
        assertEquals(listOf(Mode.FULL, Mode.FULL, Mode.WAIT, Mode.SLICE, Mode.WAIT), listOf(
            LiveScheduler.mode(false, false, 10, 10, true), LiveScheduler.mode(true, true, 10, 10, true),
            LiveScheduler.mode(true, false, gap - 1, 0, true), LiveScheduler.mode(true, false, gap, 0, true),
            LiveScheduler.mode(true, false, gap, 0, false)))
        // Slices are clamped to MIN_SLICE and MAX_SLICE; a rate of 2000 gives 70_000 bytes.
        assertEquals(listOf(LiveScheduler.MIN_SLICE, 70_000, LiveScheduler.MAX_SLICE, LiveScheduler.MAX_SLICE),
            listOf(1.0, 2_000.0, 1e6, 1e300).map { LiveScheduler.sliceBytes(it) })
        // The rate is a moving average: 0.6 times the old rate plus 0.4 times bytes per ms. Here
        // 0.6*2000 + 0.4*1000/1 = 1600.
        assertEquals(1_600.0, LiveScheduler.updateRate(2_000.0, 1_000, 1), 1e-9)
        assertEquals(1_200.0 + 0.4 * 5_000, LiveScheduler.updateRate(2_000.0, 5_000, 0), 1e-9)   // 0 ms counts as 1
        // Zero bytes leave the rate unchanged, even when time has passed.
        assertEquals(2_000.0, LiveScheduler.updateRate(2_000.0, 0, 10), 0.0)
    }
}
