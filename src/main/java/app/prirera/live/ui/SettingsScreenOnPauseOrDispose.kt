package app.prirera.live.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause/dispose handler of the settings screen's resume effect; there is nothing to undo. */
internal fun LifecycleResumePauseEffectScope.settingsPauseOrDispose(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }
