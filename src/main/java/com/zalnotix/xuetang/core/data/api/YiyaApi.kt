package com.zalnotix.xuetang.core.data.api

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 学堂 接口端点,统一前缀 `app/`.
 */
interface YiyaApi {

    /** GET /app/albums/{id} —— 专辑详情 */
    @GET("app/albums/{id}")
    suspend fun albumDetail(@Path("id") albumId: Int)

    /** GET /app/home —— 首页数据 */
    @GET("app/home")
    suspend fun home()

    /** POST /app/auth/login —— 用手机号 + 验证码登录 */
    @FormUrlEncoded
    @POST("app/auth/login")
    suspend fun login(@Field("phone") phone: String, @Field("smsCode") smsCode: String)

    /** POST /app/redeem —— 使用兑换码 */
    @FormUrlEncoded
    @POST("app/redeem")
    suspend fun redeem(@Field("code") code: String)

    /** POST /app/videos/{id}/progress —— 上报播放进度(秒) */
    @FormUrlEncoded
    @POST("app/videos/{id}/progress")
    suspend fun reportProgress(@Path("id") videoId: Int, @Field("positionSec") positionSec: Long)

    /** POST /app/auth/sms-code —— 发送登录验证码 */
    @FormUrlEncoded
    @POST("app/auth/sms-code")
    suspend fun requestSmsCode(@Field("phone") phone: String)

    /** GET /app/user —— 用户信息 */
    @GET("app/user")
    suspend fun userProfile()
}
