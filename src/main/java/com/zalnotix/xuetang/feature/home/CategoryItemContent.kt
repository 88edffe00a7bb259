/*
 * Draws one pill-shaped sidebar entry for a category, filled with the accent colour and showing
 * bold white text when its id matches current. The tap handler is a CategoryClickAction built
 * from the grid, sidebar and selection state, and it is kept across recompositions.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnotix.xuetang.core.network.CategoryVo
import com.zalnotix.xuetang.core.theme.textMain
import com.zalnotix.xuetang.core.ui.clickableNoRipple
import kotlinx.coroutines.CoroutineScope

/** 单行分类项。 */
@Composable
internal fun CategoryMenuItem(
    item: CategoryVo,
    current: Long?,
    menuWidth: Dp,
    accent: Color,
    selectedCategoryId: MutableState<Long?>,
    gridState: LazyGridState,
    categories: List<CategoryVo>,
    scope: CoroutineScope,
    sidebarState: LazyListState
) {
    // When current is null, no item is shown as selected.
    val sel = item.id == current
    val bg = if (sel) accent else Color.Transparent

    // The action is rebuilt only when one of these keys changes. current, menuWidth and accent are
    // not keys because they only affect how the item is drawn.
    val click = remember(item, gridState, categories, scope, sidebarState, selectedCategoryId) {
        CategoryClickAction(item, gridState, categories, scope, selectedCategoryId, sidebarState)
    }
    // Clipping comes before background so the fill takes the rounded shape, where 50 means fully
    // rounded ends. Padding comes after the click handler, so the padded area also responds to
    // taps.
    Box(
        modifier = Modifier
            .width(menuWidth)
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickableNoRipple(click)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        // With maxLines 1, a name too long for menuWidth is cut off instead of wrapping.
        Text(
            text = item.name,
            color = if (sel) Color.White else textMain,
            fontSize = 14.sp,
            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
