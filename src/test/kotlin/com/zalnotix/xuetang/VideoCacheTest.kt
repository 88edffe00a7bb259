package com.zalnotix.xuetang

import android.net.NetworkCapabilities
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import com.zalnotix.xuetang.core.player.VideoCacheManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stub = TestBackend.stub

    private fun source() = VideoCacheManager.dataSourceFactory(context).createDataSource()

    private fun cacheVideo(videoId: Long) {
        // The key comes from cacheKey, so entries can be found by video id (3101 gives "v3101", as
        // the later assertion expects).
        val spec = DataSpec.Builder().setUri(stub.baseUrl + "media/$videoId.wav").setKey(VideoCacheManager.cacheKey(videoId)).build()
        // The cast only succeeds on Wi-Fi, so callers must call onNetwork with TRANSPORT_WIFI
        // first; CacheWriter then reads the whole WAV through the cache.
        CacheWriter(source() as CacheDataSource, spec, null, null).cache()
    }

    @Test fun cellularStreamsStraightFromTheNetworkAndWifiReadsThroughTheCache() {
        onNetwork(context, NetworkCapabilities.TRANSPORT_CELLULAR)
        assertFalse(source() is CacheDataSource)
        onNetwork(context, NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(source() is CacheDataSource)
    }

    @Test fun policyKeepsARecentVideoAndDropsOneUnplayedFor30Days() {
        onNetwork(context, NetworkCapabilities.TRANSPORT_WIFI)
        cacheVideo(3101); cacheVideo(3102)
        VideoCacheManager.touchLastPlay(context, 3101)
        // Backdates video 3102 by 31 days (2,678,400,000 ms), past the 30-day limit, while 3101
        // has just been stamped by touchLastPlay.
        context.getSharedPreferences("video_cache_policy", 0).edit()
            .putLong("last_play_3102", System.currentTimeMillis() - 31L * 24 * 3600_000).commit()
        val cache = VideoCacheManager.getCache(context)
        assertTrue(cache.keys.containsAll(listOf("v3101", "v3102")))
        VideoCacheManager.enforcePolicy(context)
        // Eviction may finish on another thread, so the key is polled every 50 ms for up to 10
        // seconds before the assertion.
        val deadline = System.currentTimeMillis() + 10_000
        while ("v3102" in cache.keys && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse("v3102" in cache.keys)
        assertTrue("v3101" in cache.keys)
    }
}
