/*
 * Maps a grid index to its album and returns that album's content type from the given function.
 */
package com.zalnotix.xuetang.feature.home

import com.zalnotix.xuetang.core.network.AlbumBriefVo

class GridItemContentTypeLambda(
    private val contentType: (AlbumBriefVo) -> Any?,
    private val items: List<AlbumBriefVo>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items.get(i))
    }
}
