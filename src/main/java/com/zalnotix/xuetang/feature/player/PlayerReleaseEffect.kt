/*
 * Tears down playback when its DisposableEffect leaves composition: it detaches the listener,
 * reports the last progress, then releases the player.
 */
package com.zalnotix.xuetang.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.zalnotix.xuetang.core.network.VideoVo
import kotlinx.coroutines.CoroutineScope

class PlayerReleaseEffect(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val scope: CoroutineScope,
    private val latestVideos: State<List<VideoVo>>,
    private val latestIndex: State<Int>,
    private val latestPosition: State<Long>
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // This runs before release and reads only the State holders, so the report carries
        // whatever episode list, index and position they last captured.
        reportProgress(scope, latestVideos, latestIndex, latestPosition)
        player.release()
    }
}
