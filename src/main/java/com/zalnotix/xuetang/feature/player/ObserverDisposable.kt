/*
 * Undoes a lifecycle observer registration when its Compose DisposableEffect leaves composition,
 * by removing the given observer from the owner's lifecycle.
 */
package com.zalnotix.xuetang.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
