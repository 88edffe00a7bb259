/*
 * Holds one app release description; every field has a default, so absent JSON keys still decode,
 * with forceUpdate true.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfoVo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val minVersionCode: Int = 0,
    val downloadUrl: String = "",
    val notes: String = "",
    val forceUpdate: Boolean = true,
)
