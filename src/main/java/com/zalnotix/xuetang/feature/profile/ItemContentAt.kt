/*
 * Renders the grid cell at an index by passing its item and the fixed cover height and width to
 * the wrapped composable.
 */
package com.zalnotix.xuetang.feature.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class ItemContentAt(private val items: List<Any?>, private val content: @Composable (Any?, Dp, Dp) -> Unit, private val coverH: Dp, private val coverW: Dp) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Height goes before width, matching the order of the content parameters.
        content(items[index], coverH, coverW)
    }
}
