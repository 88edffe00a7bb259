/*
 * Chooses cached or direct streaming for video playback and prunes old cache entries. getCache
 * lazily opens one shared SimpleCache with LRU eviction at 2GB. dataSourceFactory consults isWifi
 * each time a source is created. touchLastPlay stamps play times in SharedPreferences, and
 * enforcePolicy reads them on a background thread to drop videos unplayed for 30 days.
 */
package com.zalnotix.xuetang.core.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.util.ArrayList

/**
 * 视频缓存策略：
 *  - 上限 2GB LRU
 *  - 非蜂窝网络缓存视频（cellular 走纯流式、不落缓存）
 *  - 30 天未播放清除
 *
 * 缓存目录在 getExternalFilesDir。
 */
object VideoCacheManager {
    private const val MAX_CACHE_BYTES = 2L * 1024 * 1024 * 1024  // 2GB
    private const val RETENTION_MS = 30L * 24 * 3600_000          // 30 天
    private const val LOW_DISK_BYTES = 500L * 1024 * 1024         // 500MB

    @Volatile private var cacheInstance: SimpleCache? = null

    /**
     * Double-checked locking on the volatile field keeps one instance per process, since Media3
     * lets only one SimpleCache use a directory at a time.
     */
    fun getCache(context: Context): SimpleCache = cacheInstance ?: synchronized(this) {
        cacheInstance ?: SimpleCache(
            File(context.getExternalFilesDir(null), "video_cache"),
            LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
            StandaloneDatabaseProvider(context)
        ).also { cacheInstance = it }
    }

    fun isWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        Log.i("VideoCache", "isWifi caps=${caps?.toString()?.take(120) ?: "null"}")
        // 非蜂窝即视为可缓存
        if (caps == null) return false       // 无网：纯流式，不缓存
        // Any non-cellular transport, such as Ethernet, counts as cacheable. A network reporting
        // cellular alongside another transport counts as cellular.
        return !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    /** 同一视频稳定缓存 key。 */
    fun cacheKey(videoId: Long) = "v$videoId"

    /** 非蜂窝落缓存，蜂窝走纯流式不落缓存。 */
    fun dataSourceFactory(context: Context): DataSource.Factory {
        val upstream = DefaultDataSource.Factory(context)
        // The network is checked for each created DataSource, so a switch between cellular and
        // Wi-Fi applies to the next source opened.
        return DataSource.Factory {
            Log.i("VideoCache", "createDataSource isWifi=${isWifi(context)}")
            if (isWifi(context)) {
                // FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache after a cache error instead of
                // failing playback.
                CacheDataSource(getCache(context), upstream.createDataSource(),
                    CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            } else {
                upstream.createDataSource()
            }
        }
    }

    private const val PREFS = "video_cache_policy"
    private const val KEY_LAST_PLAY = "last_play_"

    /** 记录最近播放时间，供 30 天过期清除判定。 */
    fun touchLastPlay(context: Context, videoId: Long) {
        // Keyed as last_play_ plus the id, the same suffix enforcePolicy gets by stripping the v
        // from a cache key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_PLAY + videoId, System.currentTimeMillis()).apply()
    }

    /**
     * 后台执行：清除 30 天未播放的视频缓存。
     * （容量 2GB 由 LeastRecentlyUsedCacheEvictor 自动管理）
     */
    fun enforcePolicy(context: Context) {
        Thread {
            runCatching {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

                val cache = getCache(context)
                val now = System.currentTimeMillis()
                // 先枚举再删除
                val expired = ArrayList<String>()
                for (key in cache.keys) {
                    if (key.startsWith(KEY_LAST_PLAY)) continue
                    if (!key.startsWith("v")) continue
                    val vid = key.removePrefix("v")
                    // A video with no stamp reads 0, so it is always expired. For example, a last
                    // play 31 days ago gives now - last above 2,592,000,000 ms.
                    val last = prefs.getLong(KEY_LAST_PLAY + vid, 0L)
                    if (now - last > RETENTION_MS) expired.add(key)
                }
                Log.i("VideoCache", "enforcePolicy keys=${cache.keys.size} expired=${expired.size}")
                for (key in expired) {
                    // Each removal is guarded on its own so one failure does not stop the rest.
                    runCatching { cache.removeResource(key) }
                    prefs.edit().remove(KEY_LAST_PLAY + key.removePrefix("v")).apply()
                }
            }
        }.start()
    }
}
