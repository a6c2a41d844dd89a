/*
 * Finds photo slots in an overlay bitmap by treating each connected region of low-alpha pixels as
 * one slot. detect works on a copy shrunk to at most 700 pixels on the longer side. It flood-fills
 * 4-connected transparent regions with an explicit index stack and drops regions that are too
 * small or too large. It maps each remaining bounding box back to source coordinates with padding,
 * then passes the list to order, which groups slots into rows and sorts each row by x.
 */
package app.prirera.live.template

import android.graphics.Bitmap
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Derives photo slots straight from an overlay's alpha channel: the cutout
 * windows are transparent holes, so transparent regions = slots.
 */
object SlotDetector {

    private const val WORK_SIZE = 700
    private const val ALPHA_THRESHOLD = 64 // below this = hole

    fun detect(src: Bitmap): List<Slot> {
        // Shrinks only, never enlarges: for a 2100x1400 source, scale is 700/2100 ≈ 0.333, giving
        // a 700x467 working bitmap, while a 600x400 source keeps scale 1 and is read directly.
        val scale = minOf(1f, WORK_SIZE.toFloat() / maxOf(src.width, src.height))
        val work = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                src,
                maxOf(1, (src.width * scale).roundToInt()),
                maxOf(1, (src.height * scale).roundToInt()), true
            )
        } else src
        val w = work.width
        val h = work.height
        val pixels = IntArray(w * h)
        work.getPixels(pixels, 0, w, 0, 0, w, h)
        // The pixels are already copied into the array, so the scaled copy can be freed; the
        // caller's bitmap is never recycled here.
        if (work !== src) work.recycle()

        val transparent = BooleanArray(pixels.size) { ((pixels[it] ushr 24) < ALPHA_THRESHOLD) }
        val visited = BooleanArray(pixels.size)
        // One slot per pixel is enough because a pixel is marked visited when pushed, so each
        // index enters the stack at most once.
        val stack = IntArray(pixels.size)
        // For 700x467 = 326900 pixels, minArea is 3269 and maxArea is 300748.
        val minArea = maxOf(16, (pixels.size * 0.01f).toInt()) // ignore tiny dust holes
        val maxArea = (pixels.size * 0.92f).toInt()            // ignore "everything transparent"

        val invScale = src.width.toFloat() / w
        val invScaleY = src.height.toFloat() / h
        // Padding of one working pixel's width plus one, for example 4 when invScale is 3, so a
        // slot box still covers edge pixels blurred away by downscaling.
        val pad = ceil(maxOf(invScale, invScaleY)).toInt() + 1

        val slots = ArrayList<Slot>()
        for (start in pixels.indices) {
            if (!transparent[start] || visited[start]) continue
            var sp = 0
            stack[sp++] = start
            visited[start] = true
            var minX = w; var minY = h; var maxX = -1; var maxY = -1; var area = 0
            while (sp > 0) {
                val i = stack[--sp]
                val x = i % w
                val y = i / w
                area++
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
                if (x > 0 && transparent[i - 1] && !visited[i - 1]) { visited[i - 1] = true; stack[sp++] = i - 1 }
                if (x < w - 1 && transparent[i + 1] && !visited[i + 1]) { visited[i + 1] = true; stack[sp++] = i + 1 }
                if (y > 0 && transparent[i - w] && !visited[i - w]) { visited[i - w] = true; stack[sp++] = i - w }
                if (y < h - 1 && transparent[i + w] && !visited[i + w]) { visited[i + w] = true; stack[sp++] = i + w }
            }
            if (area < minArea || area > maxArea) continue
            // Minimum edges are truncated and maximum edges use the exclusive bound maxX + 1
            // rounded, then both are clamped to the source bounds.
            val x0 = ((minX * invScale).toInt() - pad).coerceAtLeast(0)
            val y0 = ((minY * invScaleY).toInt() - pad).coerceAtLeast(0)
            val x1 = (((maxX + 1) * invScale).roundToInt() + pad).coerceAtMost(src.width)
            val y1 = (((maxY + 1) * invScaleY).roundToInt() + pad).coerceAtMost(src.height)
            if (x1 > x0 && y1 > y0) {
                slots += Slot(
                    x = x0,
                    y = y0,
                    w = x1 - x0,
                    h = y1 - y0,
                )
            }
        }
        return order(slots)
    }

    /** Reading order: rows top to bottom, slots within a row left to right. */
    fun order(slots: List<Slot>): List<Slot> {
        val rows = ArrayList<MutableList<Slot>>()
        for (s in slots.sortedBy { it.y }) {
            val row = rows.lastOrNull()
            val centreY = s.y + s.h / 2
            // A slot joins the current row while its vertical centre lies above the lowest bottom
            // edge in that row; for example, a row spanning y 0..500 accepts a slot at y 300, h
            // 300 (centre 450) but not one at y 480, h 100 (centre 530).
            val still = row != null && centreY < row.maxOf { it.y + it.h }
            if (still) row!!.add(s) else rows += mutableListOf(s)
        }
        return rows.flatMap { it.sortedBy { s -> s.x } }
    }
}
