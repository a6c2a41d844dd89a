package app.prirera.live.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour palette of the app's dark UI, with a gold accent.
 */
object Pm {
    val Bg = Color(0xFF0C0B0A)
    val Panel = Color(0xFF151412)
    val Panel2 = Color(0xFF1C1A17)
    /**
     * An alpha of 0x14 is about 8% of a warm white, and Line2's 0x26 is about 15%.
     */
    val Line = Color(0x14FFECD2)
    val Line2 = Color(0x26FFECD2)
    val Text = Color(0xFFF4EEE5)
    val Muted = Color(0xFF958C80)
    val Faint = Color(0xFF5C554D)
    val Gold = Color(0xFFE2BB72)
    val Gold2 = Color(0xFFF3D69B)
    val Ink = Color(0xFF1D1507)
    val Ok = Color(0xFF63D08F)
    val Bad = Color(0xFFEF7F6E)
}
