package app.prirera.live.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import app.prirera.live.data.Photo
import app.prirera.live.session.SlotFill
import app.prirera.live.template.Template
import kotlin.math.roundToInt

/** Renders a print: the photos in the template's slots, with the template's overlay on top. */
object Compositor {
    /** Long edge a photo is decoded to before it is fitted into its slot. */
    private const val PHOTO_EDGE = 2400

    /**
     * The sheet at the template's size times [scale]. Empty slots stay white; the overlay covers
     * the whole sheet, so its frame and text lie over the photos.
     */
    fun render(
        template: Template,
        fills: List<SlotFill>,
        photo: (String) -> Photo?,
        scale: Float,
        cache: BitmapCache?,
    ): Bitmap {
        val w = (template.width * scale).roundToInt().coerceAtLeast(1)
        val h = (template.height * scale).roundToInt().coerceAtLeast(1)
        val sheet = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(sheet)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

        template.slots.forEachIndexed { i, slot ->
            val fill = fills.getOrNull(i) ?: return@forEachIndexed
            val p = fill.photoId?.let(photo) ?: return@forEachIndexed
            val bmp = cache?.get(p.id)
                ?: ImageUtils.decodeOriented(p.file, PHOTO_EDGE)?.also { cache?.put(p.id, it) }
                ?: return@forEachIndexed
            val dst = RectF(slot.x * scale, slot.y * scale, (slot.x + slot.w) * scale, (slot.y + slot.h) * scale)
            canvas.drawBitmap(bmp, window(bmp, dst, fill), dst, paint)
            if (cache == null) bmp.recycle()
        }

        BitmapFactory.decodeFile(template.overlayFile.path)?.let { overlay ->
            canvas.drawBitmap(overlay, null, Rect(0, 0, w, h), paint)
            overlay.recycle()
        }
        return sheet
    }

    /**
     * The part of the photo that the slot shows: the largest window of the slot's shape (the
     * photo scaled to cover the slot), made smaller by the zoom and placed by ox/oy within the
     * spare image, centred at 0.
     */
    private fun window(bmp: Bitmap, dst: RectF, fill: SlotFill): Rect {
        val cover = minOf(bmp.width / dst.width(), bmp.height / dst.height()) / fill.zoom.coerceIn(1f, 4f)
        val cw = dst.width() * cover
        val ch = dst.height() * cover
        val left = (bmp.width - cw) / 2f * (1f + fill.ox.coerceIn(-1f, 1f))
        val top = (bmp.height - ch) / 2f * (1f + fill.oy.coerceIn(-1f, 1f))
        return Rect(left.roundToInt(), top.roundToInt(), (left + cw).roundToInt(), (top + ch).roundToInt())
    }
}
