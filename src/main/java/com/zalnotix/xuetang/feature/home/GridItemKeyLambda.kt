/*
 * Adapts a per-album key function to the index-based key callback of a lazy grid.
 */
package com.zalnotix.xuetang.feature.home

import com.zalnotix.xuetang.core.network.AlbumBriefVo

class GridItemKeyLambda(
    private val key: (AlbumBriefVo) -> Any,
    private val items: List<AlbumBriefVo>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items.get(i))
    }
}
