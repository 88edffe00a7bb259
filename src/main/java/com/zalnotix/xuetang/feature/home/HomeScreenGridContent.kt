/*
 * Lays albums out in a horizontally scrolling grid of two rows whose card size comes from the
 * space available, and sends each card tap either to a member dialog or to the player. The caller
 * owns the grid scroll state, the dialog flag and the coroutine scope, and this code only writes
 * to the dialog flag.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalnotix.xuetang.core.network.AlbumBriefVo
import kotlinx.coroutines.CoroutineScope

private const val CATEGORY_GRID_ROWS = 2
private val CategoryGridStartPadding = 26.dp
private val CategoryGridVerticalPadding = 4.dp
private val CategoryColumnGap = 12.dp
private val CategoryRowGap = 12.dp

@Composable
internal fun BoxWithConstraintsScope.HomeAlbumContent(
    albums: List<AlbumBriefVo>,
    gridState: LazyGridState,
    onOpenPlayer: (Long) -> Unit,
    showMemberDialog: MutableState<Boolean>,
    scope: CoroutineScope
) {
    // 可用高度扣除留白与行距后平分为两行，再减去卡片标题区，至少 72dp
    val rowHeight = ((maxHeight - (8.dp + 12.dp + 4.dp + 4.dp) - 12.dp) / CATEGORY_GRID_ROWS - 32.dp).coerceAtLeast(72.dp)
    // 卡片宽高比 16:9
    val cardWidth = rowHeight * 16f / 9f
    // For example, maxHeight 400dp gives (400 - 28 - 12) / 2 - 32 = 148dp rows and cards about
    // 263dp wide. With 200dp the result would be 48dp, so it is raised to 72dp and cards become
    // 128dp wide.
    LazyHorizontalGrid(
        rows = GridCells.Fixed(CATEGORY_GRID_ROWS),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(
            start = CategoryGridStartPadding,
            top = CategoryGridVerticalPadding,
            end = 20.dp,
            bottom = CategoryGridVerticalPadding,
        ),
        horizontalArrangement = Arrangement.spacedBy(CategoryColumnGap),
        verticalArrangement = Arrangement.spacedBy(CategoryRowGap),
    ) {
        // Keying by album id keeps each item's state and the scroll position attached to the same
        // album when the list changes. Compose rejects duplicate keys, so ids must be unique in
        // albums.
        val itemContent = AlbumGridItemContent(albums, cardWidth, rowHeight, scope, onOpenPlayer, showMemberDialog)
        items(
            count = albums.size,
            key = GridItemKeyLambda({ it.id }, albums),
            span = GridItemSpanLambda({ _, _ -> GridItemSpan(1) }, albums),
            contentType = GridItemContentTypeLambda(NoGridItemKey(), albums),
        ) { i -> itemContent.Content(this, i) }
    }
}
