/*
 * Serializable album detail; every field except id and name falls back to its default when absent,
 * and lastVideoId and lastPositionSec default to null.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AlbumDetailVo(
    val id: Long,
    val name: String,
    val coverUrl: String = "",
    val playCount: Long = 0,
    val videos: List<VideoVo> = emptyList(),
    val lastVideoId: Long? = null,
    val lastPositionSec: Long? = null,
)
