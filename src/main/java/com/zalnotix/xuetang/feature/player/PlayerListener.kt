/*
 * Mirrors ExoPlayer callbacks into Compose state: the playing flag, the buffering flag, an ended
 * counter and an error message. On buffering or ready it also records the current episode with
 * VideoCacheManager. The current episode is looked up from latestVideos and latestIndex at
 * callback time, so each event sees the values current at that moment.
 */
package com.zalnotix.xuetang.feature.player

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.zalnotix.xuetang.core.network.VideoVo
import com.zalnotix.xuetang.core.player.VideoCacheManager

class PlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val latestVideos: State<List<VideoVo>?>,
    private val latestIndex: State<Int>,
    private val context: Context,
    private val endedTick: MutableLongState,
    private val playerError: MutableState<String?>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Buffering is true only in STATE_BUFFERING; READY, IDLE and ENDED all clear it.
        buffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
            // getOrNull skips the touch when the list is null or the index is out of range, such
            // as -1.
            latestVideos.value?.getOrNull(latestIndex.value)?.let { current ->
                VideoCacheManager.touchLastPlay(context, current.id)
            }
        }
        if (playbackState == Player.STATE_ENDED) {
            // A counter rather than a flag, so each ending yields a new value observers can react
            // to, even twice in a row.
            endedTick.longValue += 1L
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        playerError.value = "视频加载失败，请重试"
        // Clears buffering so a failed load is not still reported as buffering.
        buffering.value = false
    }
}
