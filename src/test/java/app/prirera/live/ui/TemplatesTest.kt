/*
 * Checks the template store: the seeded built-ins, importing a picked PNG, and deleting.
 * PickedFiles serves files from the app's cache folder under the authority "picked", and design
 * writes an opaque white PNG with fully transparent rectangles there and returns the matching URI,
 * so a test must register the provider before reading any such URI. The built-in test compares
 * each overlay's alpha inside and just outside every slot with the slot list. The import tests
 * check that transparent windows become slots in reading order, that the design becomes the active
 * template of settings and session, and that failed imports leave the template list, template
 * folders and session untouched.
 */
package app.prirera.live.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import app.prirera.live.PrireraApp
import app.prirera.live.template.PrintLayout
import app.prirera.live.template.Slot
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Serves files of the app's cache folder as content://picked/<name>, as a document picker would. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query answers one row with only the display name, taken from the last path segment;
     * projection, selection and sort order are ignored.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Opens the cache file named by the last segment read-only whatever mode is asked; a missing
     * file throws FileNotFoundException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Reports PNG for every URI, even for a file that is not an image, so a failing import must
     * fail on decoding.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * Nothing can be written through this provider: insert gives null, delete and update change
     * zero rows.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class TemplatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val graph = PrireraApp.graph

    /** An opaque white design of [w]x[h] with each of [windows] cut out fully transparent, served as [name]. */
    private fun design(name: String, w: Int, h: Int, vararg windows: Slot): Uri {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A zero-filled array is transparent black with alpha 0, written with stride s.w at the
        // slot's corner; Slot(40, 120, 240, 400) clears 96,000 pixels.
        for (s in windows) bmp.setPixels(IntArray(s.w * s.h), 0, s.w, s.x, s.y, s.w, s.h)
        File(app.cacheDir, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.parse("content://picked/$name")
    }

    private fun import(uri: Uri): String {
        var message = ""
        // importPicked reports through the callback; only the last message it sends is kept and
        // returned.
        runBlocking { importPicked(app, uri, { message = it }, graph) }
        return message
    }

    @Test
    fun builtInsAreSeededWithTransparentWindowsExactlyAtTheirSlots() {
        val expected = mapOf(
            "builtin_strip3" to listOf(Slot(40, 60, 520, 390), Slot(40, 470, 520, 390), Slot(40, 880, 520, 390)),
            "builtin_strip4" to listOf(Slot(40, 50, 520, 345), Slot(40, 415, 520, 345), Slot(40, 780, 520, 345), Slot(40, 1145, 520, 345)),
            "builtin_grid4" to listOf(Slot(40, 40, 550, 690), Slot(610, 40, 550, 690), Slot(40, 750, 550, 690), Slot(610, 750, 550, 690)),
            "builtin_single" to listOf(Slot(40, 40, 1120, 1420)),
        )
        val templates = graph.templates.templates.value
        assertEquals(expected.keys, templates.map { it.id }.toSet())
        for (t in templates) {
            assertEquals(t.id, expected[t.id], t.slots)
            // A width of 600 means the 2x6 strip layout and any other width 4x6; the strip slots
            // end at x 560 plus a 40 px margin, the grid ones at 1160 plus 40.
            assertEquals(t.id, if (t.width == 600) PrintLayout.STRIP_2X6 else PrintLayout.PRINT_4X6, t.printLayout)
            val overlay = BitmapFactory.decodeFile(t.overlayFile.path)
            assertEquals(t.width to t.height, overlay.width to overlay.height)
            fun alpha(x: Int, y: Int) = Color.alpha(overlay.getPixel(x, y))
            for (s in t.slots) {
                // Three points inside each slot: one pixel in from the top-left corner, the
                // centre, and the last column and row.
                val inside = listOf(s.x + 1 to s.y + 1, s.x + s.w / 2 to s.y + s.h / 2, s.x + s.w - 1 to s.y + s.h - 1)
                // Five pixels outside each edge, on the slot's midline, must be opaque frame; for
                // the 3-strip the first slot ends at y 450 and the next starts at 470, so y 455 is
                // still frame.
                val outside = listOf(s.x - 5 to s.y + s.h / 2, s.x + s.w + 5 to s.y + s.h / 2, s.x + s.w / 2 to s.y - 5, s.x + s.w / 2 to s.y + s.h + 5)
                inside.forEach { (x, y) -> assertEquals("${t.id} $s inside at $x,$y", 0, alpha(x, y)) }
                outside.forEach { (x, y) -> assertEquals("${t.id} $s frame at $x,$y", 255, alpha(x, y)) }
            }
        }
    }

    @Test
    fun importedDesignBecomesTheActiveTemplateWithItsWindowsInReadingOrder() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val before = graph.templates.templates.value
        // The right-hand window starts higher, so it is met first by a top-down scan, but both lie in one row.
        val message = import(design("party.png", 600, 1800, Slot(40, 120, 240, 400), Slot(320, 100, 240, 400)))

        // "2x6 strip" follows from the 600x1800 size; the name "party" is the file name without
        // its extension.
        assertEquals("Imported \"party\": found 2 photo window(s), 2x6 strip. It is now the active template.", message)
        val t = graph.templates.templates.value.first { !it.builtIn }
        assertEquals(before.size + 1, graph.templates.templates.value.size)
        assertEquals("party" to PrintLayout.STRIP_2X6, t.name to t.printLayout)
        assertEquals(600 to 1800, t.width to t.height)
        // Detection works on a scaled copy and pads its boxes by a few pixels.
        listOf(Slot(40, 120, 240, 400), Slot(320, 100, 240, 400)).zip(t.slots).forEach { (want, got) ->
            assertTrue("$want vs ${got.x},${got.y},${got.w},${got.h}", abs(want.x - got.x) <= 8 && abs(want.y - got.y) <= 8 &&
                abs(want.w - got.w) <= 16 && abs(want.h - got.h) <= 16)
        }
        // The zip above stops at the shorter list, so the count is checked on its own.
        assertEquals(2, t.slots.size)
        assertTrue(File(t.dir, "overlay.png").isFile && File(t.dir, "template.json").isFile)
        assertEquals(t.id, graph.sessions.session.value.templateId)
        assertEquals(2, graph.sessions.session.value.fills.size)
        assertEquals(t.id, graph.settings.current.activeTemplateId)

        // A design with only a speck of transparency (under 1% of it), and a file that is no image.
        val failures = mapOf(
            design("speck.png", 1200, 1800, Slot(100, 100, 20, 20)) to
                "No transparent photo windows found. Make each window fully transparent and bigger than about 1% of the design.",
            Uri.parse("content://picked/notes.png").also { File(app.cacheDir, "notes.png").writeText("not a picture") } to
                "Could not read that file. Pick a PNG image.",
        )
        val after = graph.templates.templates.value
        val dirs = graph.storage.templates.list()!!.toSet()
        // Each failed import must report its message and leave the template list, the set of
        // template folders and the session's template unchanged.
        for ((uri, text) in failures) {
            assertEquals(text, import(uri))
            assertEquals(after, graph.templates.templates.value)
            assertEquals(dirs, graph.storage.templates.list()!!.toSet())
            assertEquals(t.id, graph.sessions.session.value.templateId)
        }
    }

    @Test
    fun deletingRemovesACustomTemplateFolderButNeverABuiltIn() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        // importPng is called directly with the name "x"; getOrThrow fails the test if the import
        // failed.
        val custom = graph.templates.importPng(app, design("x.png", 1200, 1800, Slot(100, 100, 400, 400)), "x").getOrThrow()
        val builtIn = graph.templates.get("builtin_single")!!

        graph.templates.delete(custom)
        graph.templates.delete(builtIn)

        assertFalse(custom.dir.exists())
        // The built-in's folder and both its files are still there after delete.
        assertTrue(File(builtIn.dir, "overlay.png").isFile && File(builtIn.dir, "template.json").isFile)
        // The remaining list holds just the four built-ins, in this order.
        assertEquals(listOf("builtin_strip4", "builtin_strip3", "builtin_single", "builtin_grid4"),
            graph.templates.templates.value.map { it.id })
    }
}
