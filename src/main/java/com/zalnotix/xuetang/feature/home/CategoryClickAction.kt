/*
 * Click handler for a sidebar category. It stores the category as selected, moves the album grid
 * back to its start, and then launches the animated sidebar scroll.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.network.CategoryVo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CategoryClickAction(
    private val category: CategoryVo,
    private val gridState: LazyGridState,
    private val categories: List<CategoryVo>,
    private val coroutineScope: CoroutineScope,
    private val selectedCategoryId: MutableState<Long?>,
    private val sidebarState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        selectedCategoryId.value = category.id
        gridState.requestScrollToItem(0)
        // indexOfFirst returns -1 if no category has this id, and the scroll step then clamps that
        // to item 0.
        val idx = categories.indexOfFirst { it.id == category.id }
        // The launch is needed because the animated scroll suspends and invoke cannot.
        coroutineScope.launch(block = SidebarScrollToCategory(sidebarState, idx))
    }
}
