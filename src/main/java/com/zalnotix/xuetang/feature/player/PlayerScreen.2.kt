/*
 * Helpers for a Compose video player screen that take Compose state holders and one ExoPlayer as
 * parameters instead of capturing them. Progress reporting goes through reportProgress, which is
 * called before a pause, before switching episode, when leaving, and when the player listener is
 * disposed. Most user actions first pass guard, which opens the trial dialog instead of acting
 * once Repository.trialExhausted() is true, and otherwise increments actionCount. startPlay only
 * resets player and UI state and increments loadKey; it never sets or prepares a media item
 * itself. The two effect helpers register an observer or listener and return a
 * DisposableEffectResult that removes it again.
 */
package com.zalnotix.xuetang.feature.player

import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.zalnotix.xuetang.core.data.PlayMode
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.VideoVo
import com.zalnotix.xuetang.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 上报当前进度：playlist 为空、index 越界或位置未知时为空操作 */
internal fun reportProgress(
    scope: CoroutineScope,
    playlist: State<List<VideoVo>?>,
    currentIndex: State<Int>,
    latestPosition: State<Long>,
) {
    val list = playlist.value ?: return
    val video = list.getOrNull(currentIndex.value) ?: return
    if (latestPosition.value <= 0L) return
    // Milliseconds become whole seconds by integer division, e.g. 125999 ms becomes 125.
    // latestPosition.value is read again when the coroutine runs, not at the check above.
    scope.launch { Repository.reportProgress(video.id, latestPosition.value / 1000) }
}

/** 离开播放器。幂等,防重入。 */
private fun leavePlayer(
    onLeave: () -> Unit,
    isLeaving: MutableState<Boolean>,
    scope: CoroutineScope,
    playlist: State<List<VideoVo>?>,
    currentIndex: State<Int>,
    latestPosition: State<Long>,
    player: ExoPlayer,
    playerView: MutableState<PlayerView?>,
    playerActive: MutableState<Boolean>,
) {
    // The flag is set before any other work, so a second call, including one made from inside
    // onLeave, returns here. Nothing in this function resets it.
    if (isLeaving.value) return
    isLeaving.value = true
    reportProgress(scope, playlist, currentIndex, latestPosition)
    // Any exception from stopping or clearing the player is swallowed, so the view is still hidden
    // and onLeave still runs.
    runCatching {
        player.stop()
        player.clearMediaItems()
        player.clearVideoSurface()
    }
    playerView.value?.visibility = View.INVISIBLE
    playerActive.value = false
    onLeave()
}

/** 开始播放第 index 集，position 为起始位置(默认从头播放) */
private fun startPlay(
    showTrialDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    playlist: State<List<VideoVo>?>,
    currentIndex: State<Int>,
    latestPosition: State<Long>,
    initialPosition: MutableLongState,
    selectedIndex: MutableIntState,
    errorMessage: MutableState<String?>,
    player: ExoPlayer,
    isBuffering: MutableState<Boolean>,
    playbackPosition: MutableLongState,
    duration: MutableLongState,
    loadKey: MutableIntState,
    playerActive: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    showSpeedMenu: MutableState<Boolean>,
    index: Int,
    position: Long = 0L,
) {
    // 试看耗尽：直接拉起试看弹窗并拒绝播放
    if (Repository.trialExhausted()) {
        showTrialDialog.value = true
        return
    }
    // Progress is reported before selectedIndex and initialPosition are overwritten.
    reportProgress(scope, playlist, currentIndex, latestPosition)
    initialPosition.longValue = position
    selectedIndex.intValue = index
    errorMessage.value = null
    runCatching {
        player.stop()
        player.clearMediaItems()
    }
    isBuffering.value = true
    playbackPosition.longValue = 0L
    duration.longValue = 0L
    // Incrementing gives a new value on every call, even when the same index is started again.
    loadKey.intValue = loadKey.intValue + 1
    playerActive.value = true
    ended.value = false
    showSpeedMenu.value = false
}

/** 试看门控闸：耗尽 → 拉窗并拒绝(返回 false)，否则计一次有效操作(返回 true)。 */
private fun guard(showTrialDialog: MutableState<Boolean>, actionCount: MutableLongState): Boolean {
    if (Repository.trialExhausted()) {
        showTrialDialog.value = true
        return false
    }
    // Only actions that pass the gate are counted.
    actionCount.longValue = actionCount.longValue + 1L
    return true
}

/** 绑定/解绑宿主生命周期：后台暂停、前台恢复。 */
private fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    player: ExoPlayer,
    pausedByLifecycle: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // The flag is set only if the video was actually playing, so ON_RESUME does not
                // start a video the user had paused.
                if (player.isPlaying) {
                    pausedByLifecycle.value = true
                    player.pause()
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                if (pausedByLifecycle.value) {
                    pausedByLifecycle.value = false
                    player.play()
                }
            }
            else -> {}
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/** 注册 Player.Listener，解绑时移除并上报进度 */
private fun DisposableEffectScope.playerListenerEffect(
    player: ExoPlayer,
    isPlaying: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    playlist: State<List<VideoVo>?>,
    currentIndex: State<Int>,
    context: Context,
    resumePosition: MutableLongState,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
    latestPosition: State<Long>,
): DisposableEffectResult {
    val listener = PlayerScreenListener(
        isPlaying, isBuffering, playlist, currentIndex, context, resumePosition, errorMessage,
    )
    player.addListener(listener)
    // The listener is removed first, and then the final progress is reported.
    return onDispose {
        player.removeListener(listener)
        reportProgress(scope, playlist, currentIndex, latestPosition)
    }
}

/** 需登录的操作：未登录拉起登录弹窗，否则在 scope 中执行 */
private fun runLoggedIn(
    scope: CoroutineScope,
    showLoginDialog: MutableState<Boolean>,
    action: suspend CoroutineScope.() -> Unit,
) {
    // A null profile is treated as not logged in, and the action is not run.
    if (Repository.profile.value == null) {
        showLoginDialog.value = true
    } else {
        scope.launch(block = action)
    }
}

/** 播放/暂停：暂停前先上报进度 */
private fun onPlayPauseClick(
    player: ExoPlayer,
    showTrialDialog: MutableState<Boolean>,
    actionCount: MutableLongState,
    isPlaying: MutableState<Boolean>,
    scope: CoroutineScope,
    playlist: State<List<VideoVo>?>,
    currentIndex: State<Int>,
    latestPosition: State<Long>,
) {
    if (guard(showTrialDialog, actionCount)) {
        if (isPlaying.value) {
            reportProgress(scope, playlist, currentIndex, latestPosition)
            player.pause()
        } else {
            player.play()
        }
    }
}

/** 拖动进度条结束：按比例跳转 */
private fun onSeekFinished(
    player: ExoPlayer,
    isDraggingSeek: MutableState<Boolean>,
    showTrialDialog: MutableState<Boolean>,
    actionCount: MutableLongState,
    seekFraction: MutableFloatState,
    duration: MutableLongState,
) {
    // The drag flag is cleared even when the gate refuses the seek.
    isDraggingSeek.value = false
    if (guard(showTrialDialog, actionCount)) {
        // The target is the fraction of the duration, e.g. 0.25 × 600000 ms gives seekTo(150000).
        player.seekTo((seekFraction.floatValue * duration.longValue).toLong())
    }
}

/** 切换列表循环 / 单集循环 */
private fun onTogglePlayMode(
    context: Context,
    showTrialDialog: MutableState<Boolean>,
    actionCount: MutableLongState,
    playMode: MutableState<PlayMode>,
) {
    if (guard(showTrialDialog, actionCount)) {
        // Only LIST_LOOP maps to SINGLE_LOOP, so any other mode becomes LIST_LOOP.
        playMode.value = if (playMode.value == PlayMode.LIST_LOOP) PlayMode.SINGLE_LOOP else PlayMode.LIST_LOOP
        context.toast(playMode.value.label)
    }
}

/** 选择倍速 */
private fun onSpeedSelected(
    speed: Float,
    player: ExoPlayer,
    speedState: MutableFloatState,
    showSpeedMenu: MutableState<Boolean>,
    actionCount: MutableLongState,
) {
    // Speed changes skip guard, but they still increment actionCount at the end.
    speedState.floatValue = speed
    player.setPlaybackSpeed(speed)
    showSpeedMenu.value = false
    actionCount.longValue = actionCount.longValue + 1L
}

/** 关闭试看弹窗并执行后续动作 */
private fun onTrialDialogConfirm(onConfirm: () -> Unit, showTrialDialog: MutableState<Boolean>) {
    // The dialog flag is cleared before onConfirm runs, so if onConfirm sets it to true again,
    // that value stands.
    showTrialDialog.value = false
    onConfirm()
}

/**
 * Minutes are not wrapped into hours, e.g. 3725000 ms gives 3725 s and the text 62:05.
 */
private fun formatTime(ms: Long): String {
    val totalSec = ms / 1000
    return "%02d:%02d".format(totalSec / 60, totalSec % 60)
}
