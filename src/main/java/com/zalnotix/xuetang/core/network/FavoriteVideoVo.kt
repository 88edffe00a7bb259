/*
 * Holds one favorited video's identity, position, album, cover and active flag as a
 * kotlinx-serializable value.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

/**
 * Every field but videoId has a default, so input that lacks any of the others still decodes.
 */
@Serializable
data class FavoriteVideoVo(
    val videoId: Long,
    val index: Int = 0,
    val name: String = "",
    val albumId: Long = 0L,
    val albumName: String = "",
    val coverUrl: String = "",
    val active: Boolean = true,
    val createdAt: Long = 0L,
)
