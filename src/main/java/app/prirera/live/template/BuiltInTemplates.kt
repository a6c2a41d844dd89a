/*
 * Generates demo templates under root, each in its own directory holding overlay.png and
 * template.json. ensure calls make once per template, passing the canvas size, slot rectangles,
 * print layout and the y where the footer band starts. make fills a white canvas, clears each slot
 * to transparency, outlines it, draws two centred footer lines and saves the PNG. template.json is
 * both the existence check and the last file written, so a run cut off before that point is
 * generated again on the next call.
 */
package app.prirera.live.template

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import java.io.File
import java.io.FileOutputStream

/**
 * Writes four demo templates: a classic 3- and 4-photo vertical strip, a 4R
 * grid and a 4R single photo. The overlay is plain white with the camera
 * slots cut out transparent. A template whose template.json already exists
 * is left untouched.
 */
object BuiltInTemplates {

    /**
     * Can be called repeatedly; each template directory that already has template.json is skipped.
     */
    fun ensure(root: File) {
        // The last slot ends at 880+390=1270, leaving 20 px above the footer at 1290.
        make(root, "builtin_strip3", "Classic strip · 3 photos", 600, 1800,
            listOf(Slot(40, 60, 520, 390), Slot(40, 470, 520, 390), Slot(40, 880, 520, 390)),
            PrintLayout.STRIP_2X6, footerTop = 1290)
        // The last slot ends at 1145+345=1490, 20 px above the footer at 1510.
        make(root, "builtin_strip4", "Classic strip · 4 photos", 600, 1800,
            listOf(Slot(40, 50, 520, 345), Slot(40, 415, 520, 345),
                   Slot(40, 780, 520, 345), Slot(40, 1145, 520, 345)),
            PrintLayout.STRIP_2X6, footerTop = 1510)
        // The columns run 40–590 and 610–1160 on a 1200 px canvas; the lower row ends at
        // 750+690=1440, 20 px above 1460.
        make(root, "builtin_grid4", "4R grid · 4 photos", 1200, 1800,
            listOf(Slot(40, 40, 550, 690), Slot(610, 40, 550, 690),
                   Slot(40, 750, 550, 690), Slot(610, 750, 550, 690)),
            PrintLayout.PRINT_4X6, footerTop = 1460)
        // The slot ends at 40+1420=1460, 20 px above the footer at 1480.
        make(root, "builtin_single", "4R single photo", 1200, 1800,
            listOf(Slot(40, 40, 1120, 1420)),
            PrintLayout.PRINT_4X6, footerTop = 1480)
    }

    private fun make(
        root: File, id: String, name: String, w: Int, h: Int,
        slots: List<Slot>, layout: PrintLayout, footerTop: Int
    ) {
        val dir = File(root, id)
        if (File(dir, "template.json").exists()) return
        dir.mkdirs()

        // ARGB_8888 keeps an alpha channel, so the cleared slots stay transparent in the saved
        // PNG.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)

        // CLEAR sets the pixels it covers to fully transparent instead of painting over them.
        val clear = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3f; color = 0xFF1E1E1E.toInt()
        }
        for (s in slots) {
            val l = s.x.toFloat()
            val t = s.y.toFloat()
            val r = (s.x + s.w).toFloat()
            val b = (s.y + s.h).toFloat()
            c.drawRect(l, t, r, b, clear)
            // The rectangle is grown by half the 3 px stroke width, so the stroke sits entirely
            // outside the cleared slot.
            c.drawRect(l - 1.5f, t - 1.5f, r + 1.5f, b + 1.5f, frame)
        }

        // Footer branding in the band below the slots, sized to fit both the
        // canvas width and the band height.
        val footerH = (h - footerTop).toFloat()
        val cx = w / 2f
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF1E1E1E.toInt(); textAlign = Paint.Align.CENTER
            // For the 3-photo strip this is min(600*0.085, 510*0.32) = min(51, 163.2) = 51; for
            // the grid it is min(102, 108.8) = 102.
            textSize = minOf(w * 0.085f, footerH * 0.32f)
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFB8892E.toInt(); textAlign = Paint.Align.CENTER
            // With a 51 px title this gives 21.42 px.
            textSize = title.textSize * 0.42f; letterSpacing = 0.15f
        }
        // For the 3-photo strip the baseline is 1290 + 510*0.48 = 1534.8, and the subtitle sits at
        // 1534.8 + 2*21.42 = 1577.64.
        val baseline = footerTop + footerH * 0.48f
        c.drawText("Your Event Name", cx, baseline, title)
        c.drawText("BOOTH HUB · DEMO TEMPLATE", cx, baseline + sub.textSize * 2f, sub)

        FileOutputStream(File(dir, "overlay.png")).use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Pixel memory is released right after the PNG is written, since the bitmap is not used
        // again.
        bmp.recycle()

        val tpl = Template(id, name, w, h, slots, layout, true, dir)
        // This file is written last so its presence marks a finished template.
        File(dir, "template.json").writeText(tpl.toJson().toString(2))
    }
}
