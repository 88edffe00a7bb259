/*
 * Callable bound to one tapped episode. When invoked, it either returns early or restarts playback
 * through startPlay. In that case it passes along every player and UI state holder it was built
 * with, plus the tapped item's position in the episode list.
 */
package com.zalnotix.xuetang.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.zalnotix.xuetang.core.network.VideoVo
import kotlinx.coroutines.CoroutineScope

internal class EpisodeClickAction(
    private val item: VideoVo,
    private val video: VideoVo?,
    private val videos: MutableState<List<VideoVo>?>,
    private val showMemberDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val latestVideos: State<List<VideoVo>?>,
    private val latestIndex: State<Int>,
    private val latestPosition: State<Long>,
    private val resumePositionMs: MutableLongState,
    private val currentIndex: MutableIntState,
    private val playerError: MutableState<String?>,
    private val player: ExoPlayer,
    private val buffering: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val playTick: MutableIntState,
    private val controlsVisible: MutableState<Boolean>,
    private val showEpisodePanel: MutableState<Boolean>,
    private val showSpeedPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Tapping the episode that is already playing just closes the panel
        if (video != null && item.id == video.id) {
            showEpisodePanel.value = false
            return
        }
        // The list is read at tap time rather than at construction, so it reflects the latest
        // loaded episodes; a null list is treated as empty.
        val episodes = videos.value
        startPlay(
            showMemberDialog, scope, latestVideos, latestIndex, latestPosition,
            resumePositionMs, currentIndex, playerError, player, buffering, positionMs,
            durationMs, playTick, controlsVisible, showEpisodePanel, showSpeedPanel,
            (episodes ?: emptyList()).indexOf(item)
        )
    }
}
