/*
 * Declares the Retrofit endpoints the app calls, as suspend functions whose paths have no leading
 * slash and so resolve relative to the client's base URL. Every method except version returns its
 * payload wrapped in Envelope. Request bodies are plain maps built by callers, so their key names
 * are not checked at compile time.
 */
package com.zalnotix.xuetang.core.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface YiyaApi {
    // Auth
    @POST("app/auth/sms-code") suspend fun smsCode(@Body body: Map<String, String>): Envelope<SmsResp>
    @POST("app/auth/login") suspend fun login(@Body body: Map<String, String>): Envelope<LoginResp>
    /**
     * Unlike login, the refresh call yields only a TokenResp.
     */
    @POST("app/auth/refresh") suspend fun refresh(@Body body: Map<String, String>): Envelope<TokenResp>
    @POST("app/auth/logout") suspend fun logout(@Body body: Map<String, String>): Envelope<Unit>

    // User
    @GET("app/user") suspend fun user(): Envelope<UserVo>
    @GET("app/trial-remaining") suspend fun trialRemaining(): Envelope<TrialVo>
    @GET("app/user/devices") suspend fun devices(): Envelope<List<DeviceVo>>

    // Content
    @GET("app/home") suspend fun home(@Query("type") type: String): Envelope<List<CategoryWithAlbumsVo>>
    @GET("app/albums/{id}") suspend fun album(@Path("id") id: Long): Envelope<AlbumDetailVo>
    @GET("app/videos/{id}/play") suspend fun play(@Path("id") videoId: Long): Envelope<PlayResp>
    /**
     * The {id} segment is filled from videoId, and the body map may carry only Long values.
     */
    @POST("app/videos/{id}/progress") suspend fun progress(
        @Path("id") videoId: Long, @Body body: Map<String, Long>,
    ): Envelope<Unit>

    // Activation
    @POST("app/redeem") suspend fun redeem(@Body body: Map<String, String>): Envelope<UserVo>

    // Favorites & history
    @GET("app/favorites") suspend fun favorites(): Envelope<List<FavoriteVideoVo>>
    /**
     * Adding and removing a favorite share one path and differ only by HTTP method; adding answers
     * with a map of booleans.
     */
    @POST("app/favorites/{videoId}") suspend fun addFavorite(@Path("videoId") videoId: Long): Envelope<Map<String, Boolean>>
    @DELETE("app/favorites/{videoId}") suspend fun removeFavorite(@Path("videoId") videoId: Long): Envelope<Unit>
    @GET("app/history") suspend fun history(): Envelope<List<HistoryItemVo>>

    // App update — static JSON (bypasses API envelope)
    @GET("uploads/apk/version.json") suspend fun version(): VersionInfoVo
}
