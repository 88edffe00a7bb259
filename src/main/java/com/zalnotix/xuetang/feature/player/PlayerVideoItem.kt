/*
 * Draws one tappable, single-line episode row for a lazy list. An instance is built once with
 * every piece of player and screen state a selection touches, then invoked per row index. It picks
 * the episode from items and highlights it when its id matches the current video. On tap it
 * forwards that episode with all the state to EpisodeClickAction. Drawing reads only items and
 * video.
 */
package com.zalnotix.xuetang.feature.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.zalnotix.xuetang.core.network.VideoVo
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.ui.clickableNoRipple
import kotlinx.coroutines.CoroutineScope

/** One row of the episode list; the episode that is currently playing is highlighted. */
class PlayerVideoItem(
    private val items: List<VideoVo>,
    private val video: VideoVo?,
    private val latestVideos: State<List<VideoVo>>,
    private val latestIndex: State<Int>,
    private val latestPosition: State<Long>,
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val videos: MutableState<List<VideoVo>?>,
    private val showMemberDialog: MutableState<Boolean>,
    private val resumePositionMs: MutableLongState,
    private val currentIndex: MutableIntState,
    private val playerError: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val playTick: MutableIntState,
    private val controlsVisible: MutableState<Boolean>,
    private val showEpisodePanel: MutableState<Boolean>,
    private val showSpeedPanel: MutableState<Boolean>
) {
    /**
     * Because this is an operator invoke, an instance is called like a function, for example
     * row(this, i) inside a LazyColumn items block.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
        val vo: VideoVo = items[index]
        // Rows are matched by id rather than by reference, so a reloaded copy of the current
        // episode is still highlighted; with no current video, no row is.
        val active = video != null && vo.id == video.id
        // Episode numbers are zero-padded to two digits: index 7 with name Intro shows "07 Intro",
        // while 120 stays "120".
        Text(
            text = "${"%02d".format(vo.index)} ${vo.name}",
            modifier = Modifier.fillMaxWidth().clickableNoRipple {
                // These arguments are positional, so their order must follow EpisodeClickAction's
                // parameters, not this constructor's. Padding comes after the click modifier in
                // the chain, so the padded area is tappable too.
                EpisodeClickAction(
                    vo,
                    video,
                    videos,
                    showMemberDialog,
                    scope,
                    latestVideos,
                    latestIndex,
                    latestPosition,
                    resumePositionMs,
                    currentIndex,
                    playerError,
                    player,
                    buffering,
                    positionMs,
                    durationMs,
                    playTick,
                    controlsVisible,
                    showEpisodePanel,
                    showSpeedPanel
                )()
            }.padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (active) orange else Color(0xFFDDDDDD),
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
        )
    }
}
