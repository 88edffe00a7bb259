/*
 * Serializable shapes for a category and its albums, which default to an empty list.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CategoryVo(val id: Long, val name: String)

@Serializable
data class CategoryWithAlbumsVo(
    val category: CategoryVo,
    val albums: List<AlbumBriefVo> = emptyList(),
)
