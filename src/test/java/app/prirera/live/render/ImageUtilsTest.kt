package app.prirera.live.render

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun decodeTurnsAnExifRotatedJpegUprightAndBoundsItsLongEdge() {
        // 400x200 as stored, white with a red square in the top-left corner; the camera was held upright.
        val stored = Bitmap.createBitmap(
            IntArray(400 * 200) { if (it % 400 < 80 && it / 400 < 80) Color.RED else Color.WHITE }, 400, 200, Bitmap.Config.ARGB_8888)
        val file = File(dir, "turned.jpg")
        file.outputStream().use { stored.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        fun isRed(b: Bitmap, x: Int, y: Int) = b.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) < 80 }

        // A quarter turn clockwise: the stored top-left corner becomes the top-right one.
        val upright = ImageUtils.decodeOriented(file, 1000)!!
        assertEquals(200 to 400, upright.width to upright.height)
        assertEquals(listOf(true, false, false), listOf(isRed(upright, 180, 20), isRed(upright, 20, 20), isRed(upright, 180, 380)))

        // Subsampled to 200x100, then scaled to a long edge of 150, then turned.
        val small = ImageUtils.decodeOriented(file, 150)!!
        assertEquals(75 to 150, small.width to small.height)
        assertEquals(listOf(true, false), listOf(isRed(small, 68, 8), isRed(small, 8, 8)))

        assertNull(ImageUtils.decodeOriented(File(dir, "notes.jpg").apply { writeText("not a picture") }, 150))
    }
}
