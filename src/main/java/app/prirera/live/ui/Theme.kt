package app.prirera.live.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Accent and status colours used across the UI, taken from the [Pm] palette. */
val Gold = Pm.Gold

/**
 * These top-level aliases let UI code use the status colours without naming Pm.
 */
val Ok = Pm.Ok

val Bad = Pm.Bad

/** Dark Material theme built from the [Pm] palette. */
@Composable
fun PrireraTheme(content: @Composable () -> Unit) {
    // All surface container levels map to Panel2, so containers of different elevation share one
    // colour.
    val scheme = darkColorScheme(
        primary = Pm.Gold,
        onPrimary = Pm.Ink,
        primaryContainer = Pm.Panel2,
        onPrimaryContainer = Pm.Gold2,
        secondary = Pm.Gold2,
        onSecondary = Pm.Ink,
        background = Pm.Bg,
        onBackground = Pm.Text,
        surface = Pm.Panel,
        onSurface = Pm.Text,
        surfaceVariant = Pm.Panel2,
        onSurfaceVariant = Pm.Muted,
        error = Pm.Bad,
        outline = Pm.Line2,
        outlineVariant = Pm.Line,
        surfaceContainer = Pm.Panel2,
        surfaceContainerHigh = Pm.Panel2,
        surfaceContainerHighest = Pm.Panel2,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
