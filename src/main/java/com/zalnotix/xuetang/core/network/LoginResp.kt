/*
 * Login result carrying access and refresh tokens, their expiry values and the user.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty strings, zero or an empty user.
 */
@Serializable
data class LoginResp(
    val accessToken: String = "",
    val accessExpireAt: Long = 0,
    val refreshToken: String = "",
    val refreshExpireAt: Long = 0,
    val user: UserVo = UserVo()
)
