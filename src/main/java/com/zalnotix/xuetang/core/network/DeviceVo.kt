/*
 * Serializable device record in which every field but id has a default, so absent JSON keys still
 * decode.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceVo(
    val id: Long,
    val deviceNo: String = "",
    val deviceName: String = "",
    val osType: String = "",
    val boundAt: Long = 0,
    val online: Boolean = false,
)
