/*
 * Suspend function object that animates the sidebar list so the category at idx sits near its top.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class SidebarScrollToCategory(
    private val sidebarState: LazyListState,
    private val idx :Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Example: idx 5 scrolls to item 4, while idx 0 and -1 both clamp to item 0.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Position the category near the top of sidebar (leave 1 item above)
        sidebarState.animateScrollToItem((idx - 1).coerceAtLeast(0))
    }
}
