/*
 * Adds the stored access token as a Bearer Authorization header and the device id as X-Device-Id
 * to every request YiyaClient sends.
 */
package com.zalnotix.xuetang.core.network

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder().header("X-Device-Id", Session.deviceId)
        Session.accessToken?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        return chain.proceed(builder.build())
    }
}
