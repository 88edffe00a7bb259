/*
 * Builds one lazily created Retrofit service over OkHttp and unwraps each response envelope. call
 * runs the block against api and maps transport errors to code -1. On code 4010 it asks Repository
 * to refresh tokens and replays the block once.
 */
package com.zalnotix.xuetang.core.network

import com.zalnotix.xuetang.core.data.Repository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** 统一信封、自动带 token、4010 自动 refresh 重放一次。 */
object YiyaClient {
    const val BASE_URL = "https://backend.example/"

    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val api: YiyaApi by lazy {
        val http = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(System.getProperty("yiya.baseUrl") ?: BASE_URL)
            .client(http)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(YiyaApi::class.java)
    }

    suspend fun <T> call(block: suspend (YiyaApi) -> Envelope<T>): T {
        // Any throwable but cancellation, including timeouts and decode errors, becomes code -1
        // with a generic message, and the cause is dropped.
        val env = try { block(api) } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            throw ApiException(-1, "网络连接失败，请检查网络")
        }
        // If refresh succeeds but the retry returns a nonzero code, control falls through and the
        // first envelope's 4010 is thrown. If refresh fails, the session is expired before that
        // throw.
        if (env.code == 4010) {
            if (Repository.refreshTokens()) {
                val retry = try { block(api) } catch (e: CancellationException) { throw e } catch (e: Throwable) {
                    throw ApiException(-1, "网络连接失败，请检查网络")
                }
                if (retry.code == 0) return retry.data ?: @Suppress("UNCHECKED_CAST") (Unit as T)
            } else {
                Repository.onSessionExpired()
            }
        }
        if (env.code != 0) throw ApiException(env.code, env.msg)
        // Code 0 without data yields Unit cast to T, which matches only when T is Unit.
        return env.data ?: @Suppress("UNCHECKED_CAST") (Unit as T)
    }
}
