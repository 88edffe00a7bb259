package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

/** 短信发送结果 */
@Serializable
data class SmsResp(val success: Boolean = false, val mockCode: String? = null)
