package app.prirera.live.session

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.prirera.live.PrireraApp
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Photos come in as every transport hands them on: a finished file in the inbox, submitted to PhotoStore. */
@RunWith(RobolectricTestRunner::class)
class PrintInProgressTest {
    private val g = PrireraApp.graph
    private val s = g.sessions

    private fun until(ms: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (done()) return true; Thread.sleep(20) }
        return done()
    }

    /** Submits [bmp] as the camera file "<name>.jpg", waits until it is stored, returns its photo id. */
    private fun arrive(name: String, bmp: Bitmap = solid(Color.GRAY)): String {
        val tmp = File(g.storage.inbox, "$name.part")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        g.photos.submit(tmp, "$name.jpg", "test")
        assertTrue("$name stored", until { g.photos.photos.value.any { it.id.endsWith("_$name") } })
        return g.photos.photos.value.first { it.id.endsWith("_$name") }.id
    }

    private fun solid(c: Int) = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

    /** 900x300: red, green and blue bands, 300 px each. A 520x390 slot shows a 400x300 window of it. */
    private fun bands() = Bitmap.createBitmap(
        IntArray(900 * 300) { listOf(Color.RED, Color.GREEN, Color.BLUE)[it % 900 / 300] }, 900, 300, Bitmap.Config.ARGB_8888)

    private fun ids() = s.session.value.fills.map { it.photoId }

    private fun assertColour(what: String, want: Int, sheet: Bitmap, x: Int, y: Int) {
        val got = sheet.getPixel(x, y)
        val close = listOf(Color::red, Color::green, Color::blue).all { abs(it(got) - it(want)) < 60 }
        assertTrue("$what at $x,$y: ${Integer.toHexString(got)}", close)
    }

    @Test
    fun arrivingPhotosFillTheSlotsInOrderThenStartTheNextPrintOrQueue() {
        g.settings.update { it.copy(autoNextWhenFull = true) }
        s.setTemplate("builtin_strip3")
        val finished = CoroutineScope(Dispatchers.Unconfined).async { s.finished.first() }
        val p = (1..3).map { arrive("p$it") }
        assertEquals(p, ids())
        val printId = s.session.value.id

        // The fourth photo opens the next print, and the full one is rendered and saved.
        val p4 = arrive("p4")
        val render = runBlocking { withTimeout(15_000) { finished.await() } }
        assertEquals(listOf(p4, null, null), ids())
        assertEquals(printId, render.id)
        assertEquals(File(g.storage.renders, "$printId.jpg"), render.file)
        assertEquals(listOf(render), s.renders.value)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(render.file.path, bounds)
        assertEquals(600 to 1800, bounds.outWidth to bounds.outHeight)

        // Without auto-next a full print keeps its photos and the next one waits.
        g.settings.update { it.copy(autoNextWhenFull = false) }
        val more = (5..7).map { arrive("p$it") }
        assertEquals(listOf(p4, more[0], more[1]), ids())
        assertEquals(listOf(more[2]), s.waiting.value)
        assertEquals(1, s.renders.value.size)
    }

    @Test
    fun finishingRendersEachPhotoInItsSlotUnderTheOverlayAndRefillsFromTheQueue() {
        s.setTemplate("builtin_strip3") // slots at x 40..560, y 60..450, 470..860, 880..1270
        arrive("red", solid(Color.RED)); arrive("bands", bands()); arrive("bands2", bands())
        val blue = arrive("blue", solid(Color.BLUE))
        assertEquals(listOf(blue), s.waiting.value)
        s.zoom(1, 2f)        // the middle 200 px of the bands: green even near the slot's left edge
        s.nudge(2, -1f, 0f)  // the left end of the bands: red at the slot's centre
        val printId = s.session.value.id

        val render = runBlocking { s.finishCurrent() }!!
        assertEquals(printId, render.id)
        assertEquals(listOf(render), s.renders.value)
        val sheet = BitmapFactory.decodeFile(render.file.path)
        assertColour("red photo", Color.RED, sheet, 300, 255)
        assertColour("zoomed bands, centre", Color.GREEN, sheet, 300, 665)
        assertColour("zoomed bands, left edge (red unzoomed)", Color.GREEN, sheet, 50, 665)
        assertColour("bands moved to their left end", Color.RED, sheet, 300, 1075)
        assertColour("frame left of a slot", Color.WHITE, sheet, 20, 255)
        assertColour("frame between slots", Color.WHITE, sheet, 300, 460)
        assertColour("overlay's slot outline", 0xFF1E1E1E.toInt(), sheet, 38, 255)

        // The next print starts with the queued photo.
        assertNotEquals(printId, s.session.value.id)
        assertEquals(listOf(blue, null, null), ids())
        assertEquals(emptyList<String>(), s.waiting.value)

        s.clearAll()
        assertNull(runBlocking { s.finishCurrent() })
        assertEquals(1, s.renders.value.size)
    }

    @Test
    fun editsAndATemplateSwitchKeepEveryPhotoAndSurviveARestart() {
        s.setTemplate("builtin_strip4")
        val p = (0..4).map { arrive("p$it") }
        assertEquals(p.take(4), ids())
        assertEquals(listOf(p[4]), s.waiting.value)

        s.swap(0, 3)
        s.swap(0, 9) // no such slot: nothing changes
        assertEquals(listOf(p[3], p[1], p[2], p[0]), ids())
        s.nudge(1, 5f, -5f)
        s.zoom(1, 10f)
        s.zoom(2, 0.5f)
        assertEquals(SlotFill(p[1], zoom = 4f, ox = 1f, oy = -1f), s.session.value.fills[1])
        assertEquals(SlotFill(p[2]), s.session.value.fills[2])

        // Three slots: the photo of the fourth goes to the front of the queue.
        s.setTemplate("builtin_strip3")
        assertEquals(listOf(p[3], p[1], p[2]), ids())
        assertEquals(listOf(p[0], p[4]), s.waiting.value)
        assertEquals("builtin_strip3", g.settings.current.activeTemplateId)

        s.clear(2)
        s.fillBlanksWithRepeats()
        assertEquals(listOf(p[3], p[1], p[3]), ids())
        s.nudge(0, 0.5f, 0f)

        // A restart finds the print and the queue as they were, once the debounced save has run.
        val saved = s.session.value to s.waiting.value
        val app = RuntimeEnvironment.getApplication()
        assertTrue(until(5_000) {
            SessionManager(app, g.storage, g.settings, g.templates, g.photos).let { it.session.value to it.waiting.value } == saved
        })
    }
}
