/*
 * Unchecked exception that pairs a numeric code with its message.
 */
package com.zalnotix.xuetang.core.network

class ApiException(val code: Int, override val message: String) : RuntimeException(message)
