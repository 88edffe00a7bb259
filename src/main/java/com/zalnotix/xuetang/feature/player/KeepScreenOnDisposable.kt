/*
 * DisposableEffect result that clears the window's keep-screen-on flag on disposal; it does
 * nothing when the activity or window is null.
 */
package com.zalnotix.xuetang.feature.player

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
