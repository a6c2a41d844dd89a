package app.prirera.live.print

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.widget.Toast
import androidx.print.PrintHelper
import java.io.File

/**
 * Prints an image file through the system print framework (PrintHelper).
 */
object Printer {

    /** `stripTwoUp` = print a strip-shaped image twice on one sheet. */
    fun print(activity: Activity, file: File, stripTwoUp: Boolean, jobName: String) {
        val src = BitmapFactory.decodeFile(file.path) ?: run {
            Toast.makeText(activity, "Could not open the print file.", Toast.LENGTH_SHORT).show()
            return
        }
        // A strip-shaped image (long side 2.6–3.4× the short side) is doubled onto one sheet.
        val strip = stripTwoUp && run {
            // Example: 1200×3600 gives 3.0, a strip; 2400×3600 gives 1.5 and prints once. This is
            // only computed when stripTwoUp is set.
            val r = maxOf(src.width, src.height).toFloat() / minOf(src.width, src.height)
            r in 2.6f..3.4f
        }
        val sheet = if (strip) src.twoUp() else src
        // Landscape sheets are turned upright before printing.
        val bmp = sheet.rotate90IfLandscape()
        try {
            val ph = PrintHelper(activity)
            // FILL covers the whole page, cropping whatever doesn't match the paper's aspect.
            ph.scaleMode = PrintHelper.SCALE_MODE_FILL
            ph.colorMode = PrintHelper.COLOR_MODE_COLOR
            // The bitmap is upright by now.
            ph.orientation = PrintHelper.ORIENTATION_PORTRAIT
            ph.printBitmap(jobName, bmp)
        } catch (e: Exception) {
            Toast.makeText(activity, "Printing failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun Bitmap.rotate90IfLandscape(): Bitmap {
        // Square images count as portrait and are left as they are.
        if (width <= height) return this
        val m = Matrix().apply { postRotate(90f) }
        return Bitmap.createBitmap(this, 0, 0, width, height, m, true)
    }

    /** Two copies of a strip on one white sheet: side by side if portrait, stacked if landscape. */
    private fun Bitmap.twoUp(): Bitmap {
        // Square counts as portrait. A 600×1800 strip becomes a 1200×1800 sheet, and an 1800×600
        // strip becomes 1800×1200.
        val portrait = height >= width
        val sheet = if (portrait)
            Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_8888)
        else
            Bitmap.createBitmap(width, height * 2, Bitmap.Config.ARGB_8888)
        // Transparent pixels in the strip come out white rather than transparent.
        val c = Canvas(sheet).apply { drawColor(Color.WHITE) }
        c.drawBitmap(this, 0f, 0f, null)
        if (portrait) c.drawBitmap(this, width.toFloat(), 0f, null)
        else c.drawBitmap(this, 0f, height.toFloat(), null)
        return sheet
    }
}
