/*
 * Wraps a nullable payload of type T with an integer code and a message.
 */
package com.zalnotix.xuetang.core.network

import kotlinx.serialization.Serializable

@Serializable
data class Envelope<T>(val code: Int, val msg: String = "", val data: T? = null)
