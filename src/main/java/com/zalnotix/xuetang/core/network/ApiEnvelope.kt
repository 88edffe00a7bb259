package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

/**
 * 通用响应外壳。
 */
@Serializable
data class ApiEnvelope(
    val code: Int,
    val msg: String,
    val data: String? = null,
)
