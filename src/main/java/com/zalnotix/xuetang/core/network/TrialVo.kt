/*
 * Serializable trial status with login, membership and remaining count; absent fields take their
 * defaults.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TrialVo(
    val loggedIn: Boolean = false,
    val isMember: Boolean = false,
    val remaining: Int = 0,
)
