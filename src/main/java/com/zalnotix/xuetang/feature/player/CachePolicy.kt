/*
 * Suspending CoroutineScope extension that delegates cache policy enforcement to VideoCacheManager
 * for the given context.
 */
package com.zalnotix.xuetang.feature.player

import android.content.Context
import com.zalnotix.xuetang.core.player.VideoCacheManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.enforceCachePolicy(context: Context) {
    VideoCacheManager.enforcePolicy(context)
}
