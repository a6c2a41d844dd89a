package app.prirera.live.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.IOException

/** Decoding of camera JPEGs: no larger than needed, and upright. */
object ImageUtils {

    /**
     * The image decoded with its long edge at most [maxEdge] and turned upright by its EXIF
     * orientation, or null when it can't be decoded.
     */
    fun decodeOriented(file: File, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Subsampling by powers of two while the long edge stays at or above maxEdge reads no
        // more pixels than needed; the exact size is reached by the scale below.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val long = maxOf(decoded.width, decoded.height)
        val scale = if (long > maxEdge) maxEdge.toFloat() / long else 1f
        val degrees = orientationDegrees(file)
        if (scale == 1f && degrees == 0) return decoded
        val m = Matrix().apply { postScale(scale, scale); postRotate(degrees.toFloat()) }
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        if (upright !== decoded) decoded.recycle()
        return upright
    }

    /** The clockwise turn that the file's EXIF orientation asks for: 0, 90, 180 or 270; 0 when none. */
    fun orientationDegrees(file: File): Int = try {
        when (ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: IOException) {
        0
    }
}
