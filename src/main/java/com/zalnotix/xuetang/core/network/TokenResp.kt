/*
 * Serializable token response; missing fields decode to empty tokens and zero expiry times.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TokenResp(
    val accessToken: String = "",
    val accessExpireAt: Long = 0,
    val refreshToken: String = "",
    val refreshExpireAt: Long = 0,
)
