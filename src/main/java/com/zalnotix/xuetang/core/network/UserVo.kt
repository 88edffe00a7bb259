/*
 * Serializable user record with phone, membership and trial counters; memberOpenedAt stays null
 * unless the input supplies it.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UserVo(
    val id: Long = 0,
    val phone: String = "",
    val isMember: Boolean = false,
    val memberOpenedAt: Long? = null,
    val trialRemaining: Int = 0,
    val trialUsed: Int = 0,
)
