/*
 * Keeps access and refresh tokens in private SharedPreferences and caches a device id; appContext
 * must be set before any token, clear or deviceId use.
 */
package com.zalnotix.xuetang.core.network

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings

/**
 * 登录会话 + 设备 id，用 SharedPreferences 存储。
 */
object Session {
    /** 使用前必须赋值 */
    lateinit var appContext: Context

    private const val PREFS = "yiya_session"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_ACCESS = "access_token"

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs().getString(KEY_ACCESS, null)
        set(v) = prefs().edit().putString(KEY_ACCESS, v).apply()

    var refreshToken: String?
        get() = prefs().getString(KEY_REFRESH, null)
        set(v) = prefs().edit().putString(KEY_REFRESH, v).apply()

    val deviceId: String by lazy {
        // Evaluated once per process and cached; falls back to a fixed string if no id is
        // returned.
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"
    }

    fun clear() {
        accessToken = null
        refreshToken = null
    }
}
