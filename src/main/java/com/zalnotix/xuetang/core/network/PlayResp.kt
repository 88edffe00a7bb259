package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

/** 播放响应。 */
@Serializable
data class PlayResp(
    val url: String,
    val expireAt: Long = 0,
    val videoId: Long = 0,
    val index: Int = 0,
    val name: String = "",
    val trialRemaining: Int = -1
)
