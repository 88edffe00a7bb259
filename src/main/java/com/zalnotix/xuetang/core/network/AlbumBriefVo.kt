/*
 * Holds a brief album record for kotlinx.serialization.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

/**
 * Only id and name must appear in input; the other fields fall back to defaults.
 */
@Serializable
data class AlbumBriefVo(
    val id: Long,
    val name: String,
    val coverUrl: String = "",
    val episodeCount: Int = 0,
    val playCount: Long = 0L,
)
