/*
 * Adapts a per-album span function to the index-based span callback of a lazy grid. It looks up
 * the album by index and passes the span scope through unchanged.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zalnotix.xuetang.core.network.AlbumBriefVo

class GridItemSpanLambda(
    private val span: (LazyGridItemSpanScope, AlbumBriefVo) -> GridItemSpan,
    private val items: List<AlbumBriefVo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // An index outside items throws here.
        return span(scope, items.get(index))
    }
}
