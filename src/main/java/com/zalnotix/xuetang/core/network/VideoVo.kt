/*
 * Video entry in which id, index and name must be present, while durationSec defaults to 0.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VideoVo(
    val id: Long,
    val index: Int,
    val name: String,
    val durationSec: Long = 0,
)
