/*
 * Holds one album entry with its last video and playback position, decodable through
 * kotlinx.serialization.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

/**
 * When decoding, only albumId and albumName must be present; omitted fields take the defaults
 * below.
 */
@Serializable
data class HistoryItemVo(
    val albumId: Long,
    val albumName: String,
    val coverUrl: String = "",
    val episodeCount: Int = 0,
    val lastVideoId: Long = 0,
    val lastVideoName: String = "",
    val lastPositionSec: Long = 0,
    val updatedAt: Long = 0,
)
