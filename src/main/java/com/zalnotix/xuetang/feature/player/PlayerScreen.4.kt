/*
 * Small helpers read and write Compose state holders for a custom seek bar and a player screen.
 * Each one only gets or sets one holder's value, so a write made through them triggers
 * recomposition of whatever reads that holder. The two restart composables pass their arguments
 * straight through to CustomSeekBar and PlayerScreen.
 */
package com.zalnotix.xuetang.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.media3.ui.PlayerView
import com.zalnotix.xuetang.core.data.PlayMode
import com.zalnotix.xuetang.core.network.UserVo
import com.zalnotix.xuetang.core.network.VideoVo

// State accessors used by CustomSeekBar.

private fun seekBarWidthPx(state: MutableIntState): Int {
    // The raw pixel width goes back unchanged; fractionAt divides by it, so it should be set
    // before any touch is mapped.
    return state.intValue
}

private fun isDragging(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDragging(state: MutableState<Boolean>, dragging: Boolean) {
    // The flag lives in shared state, so a write here is seen by every composable that reads the
    // same holder.
    state.value = dragging
}

private fun dragFraction(state: MutableFloatState): Float {
    return state.floatValue
}

/**
 * A null value passes through unchanged, which callers can tell apart from any real fraction.
 */
private fun pendingSeekFraction(state: MutableState<Float?>): Float? {
    return state.value
}

// Maps a horizontal offset on the bar to a 0..1 fraction of its width.
private fun fractionAt(widthState: MutableIntState, x: Float): Float {
    // On a 400 px bar, x = 100 gives 0.25; x = -20 gives -0.05 and is clamped to 0; x = 600 gives
    // 1.5 and is clamped to 1.
    return (x / seekBarWidthPx(widthState)).coerceIn(0.0f, 1.0f)
}

// State accessors used by PlayerScreen.

private fun setVideos(state: MutableState<List<VideoVo>>, videos: List<VideoVo>) {
    state.value = videos
}

private fun setErrorMessage(state: MutableState<String>, message: String) {
    state.value = message
}

private fun setCurrentIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setPositionMs(state: MutableLongState, positionMs: Long) {
    state.longValue = positionMs
}

private fun setRetryCount(state: MutableIntState, count: Int) {
    state.intValue = count
}

private fun setPlayerView(state: MutableState<PlayerView?>, view: PlayerView?) {
    state.value = view
}

private fun setDurationMs(state: MutableLongState, durationMs: Long) {
    state.longValue = durationMs
}

private fun setBufferedMs(state: MutableLongState, bufferedMs: Long) {
    state.longValue = bufferedMs
}

private fun setPlayMode(state: MutableState<PlayMode>, mode: PlayMode) {
    state.value = mode
}

private fun setPlaybackSpeed(state: MutableFloatState, speed: Float) {
    state.floatValue = speed
}

private fun setLastReportMs(state: MutableLongState, timeMs: Long) {
    state.longValue = timeMs
}

/**
 * Unlike most helpers here, this one is internal, so other files in the module can also set the
 * seek target.
 */
internal fun setSeekTargetMs(state: MutableLongState, targetMs: Long) {
    state.longValue = targetMs
}

internal fun setToastMessage(state: MutableState<String>, message: String) {
    state.value = message
}

/**
 * This returns the user as held, which may be null; the helper does no check of its own.
 */
private fun currentUser(state: State<UserVo?>): UserVo? {
    return state.value
}

/**
 * The parameter is typed as a read-only State, so this helper cannot change the index it reads.
 */
internal fun selectedIndex(state: State<Int>): Int {
    return state.value
}

private fun playMode(state: State<PlayMode>): PlayMode {
    return state.value
}

private fun watchedMs(state: State<Long>): Long {
    return state.value
}

internal fun videos(state: State<List<VideoVo>>): List<VideoVo> {
    return state.value
}

private fun setVolume(state: MutableFloatState, volume: Float) {
    state.floatValue = volume
}

private fun setSeekBarWidthPx(state: MutableIntState, widthPx: Int) {
    state.intValue = widthPx
}

private fun setDragFraction(state: MutableFloatState, fraction: Float) {
    state.floatValue = fraction
}

/**
 * Passing null clears the pending fraction.
 */
private fun setPendingSeekFraction(state: MutableState<Float?>, fraction: Float?) {
    state.value = fraction
}

// Re-runs CustomSeekBar with the same arguments on recomposition.
@Composable
private fun RestartCustomSeekBar(
    progress: Float,
    enabled: Boolean,
    onDragStart: () -> Unit,
    onSeek: (Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier,
) {
    // The arguments are passed by position, so their order must match CustomSeekBar's parameter
    // list.
    CustomSeekBar(progress, enabled, onDragStart, onSeek, onDragEnd, modifier)
}

// Re-runs PlayerScreen with the same arguments on recomposition.
@Composable
private fun RestartPlayerScreen(
    videoId: Long,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    // The arguments go by position in the same order as PlayerScreen's parameters.
    PlayerScreen(videoId, onBack, onShare, onOpenLogin)
}
