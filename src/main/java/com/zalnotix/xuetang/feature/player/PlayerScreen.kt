/*
 * Plays one album's episodes full screen. It loads the episode list, restores the last watched
 * episode and position, fetches a play URL for each episode, and drives a single ExoPlayer shown
 * through a PlayerView, with overlay controls drawn in Compose on top. Playback is started by
 * incrementing playTick: the album load, startPlay and list-loop completion each bump it, and the
 * effect keyed on it does the fetch and start. A player listener copies player state into Compose
 * state and bumps endedTick on completion, which a second effect turns into a loop or next-episode
 * step. Progress is sent to Repository when leaving, switching episode, pausing, ending, and every
 * 15 s of position.
 */
package com.zalnotix.xuetang.feature.player

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.zalnotix.xuetang.core.data.PlayMode
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.network.VideoVo
import com.zalnotix.xuetang.core.player.VideoCacheManager
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.orangeDeep
import com.zalnotix.xuetang.core.ui.MemberDialog
import com.zalnotix.xuetang.core.ui.clickableNoRipple
import com.zalnotix.xuetang.core.ui.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.abs
import com.zalnotix.xuetang.core.network.UserVo

/**
 * Shows the player for albumId; onBack runs after the leave sequence has tried to save progress,
 * and onOpenProfile and onOpenLogin are reached only through the member and login dialogs.
 */
@Composable
fun PlayerScreen(albumId: Long, onBack: () -> Unit, onOpenProfile: () -> Unit, onOpenLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null while the album is still loading. It stays null if loading fails, and loadError then
    // holds the message instead.
    var videos by remember { mutableStateOf<List<VideoVo>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Index into videos of the episode being played. The play effect and startPlay read it, and
    // the episode panel highlights its item.
    var currentIndex by remember { mutableIntStateOf(0) }
    // A one-shot seek target. The play effect seeks to it after prepare and then resets it to 0,
    // so a later replay of the same episode starts from the beginning.
    var resumePositionMs by remember { mutableLongStateOf(0L) }
    var playTick by remember { mutableIntStateOf(0) } // increment to trigger re-play

    // Created once for the screen and released in the player DisposableEffect. Its media source
    // factory is built on VideoCacheManager's data source factory, so every media load goes
    // through that factory.
    val player = remember {
        val ds = VideoCacheManager.dataSourceFactory(context)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(ds))
            .build()
    }
    // Kept so leavePlayer can detach the view from the player before the screen goes away.
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // Starts true and is set only by the listener, so the loading overlay shows until the player
    // reports its first non-buffering state.
    var isBuffering by remember { mutableStateOf(true) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var playMode by remember { mutableStateOf(PlayMode.LIST_LOOP) }
    var speed by remember { mutableFloatStateOf(1f) }
    var isFavorite by remember { mutableStateOf(false) }
    var controlsVisible by remember { mutableStateOf(true) }
    var locked by remember { mutableStateOf(false) }
    var showUnlockButton by remember { mutableStateOf(false) }
    var showSpeedPanel by remember { mutableStateOf(false) }
    var showEpisodePanel by remember { mutableStateOf(false) }
    // Each increment restarts the 3 s auto-hide timer, because it is a key of that effect.
    var interactionTick by remember { mutableLongStateOf(0L) }
    // Counts STATE_ENDED events. The completion effect is keyed on it, so each end of playback
    // fires it again.
    var endedTick by remember { mutableLongStateOf(0L) }
    var playerError by remember { mutableStateOf<String?>(null) }
    var showMemberDialog by remember { mutableStateOf(false) }
    var showLoginDialog by remember { mutableStateOf(false) }
    val profile by Repository.profile.collectAsState()
    // These rememberUpdatedState copies let callbacks created only once, such as the player
    // listener and the lifecycle observer, read the current index, mode, position and list.
    // Without them, those callbacks would see the values from their first composition, for example
    // a null list.
    val latestIndex by rememberUpdatedState(currentIndex)
    val latestMode by rememberUpdatedState(playMode)
    val latestPosition by rememberUpdatedState(positionMs)
    val latestVideos by rememberUpdatedState(videos)
    // Set on the first leave so that a repeated back press or back-icon tap does nothing.
    var leaving by remember { mutableStateOf(false) }

    // Saves the position of the current episode, detaches the view and leaves the screen once.
    fun leavePlayer() {
        // A second tap on back while the report is still running would otherwise report twice and
        // call onBack twice.
        if (leaving) return
        leaving = true
        controlsVisible = false
        // The episode and position are read before anything is reset, so the report describes what
        // was on screen.
        val video = latestVideos?.getOrNull(latestIndex)
        // Whole seconds by integer division: 83,900 ms becomes 83.
        val positionSec = latestPosition / 1000
        player.pause()
        // Detaching the view stops it from drawing a player that will soon be released.
        playerView?.player = null
        // The report runs before onBack. An ApiException from it is ignored so that navigation
        // still happens.
        scope.launch {
            if (video != null) {
                try {
                    Repository.reportProgress(video.id, positionSec)
                } catch (e: ApiException) {
                }
            }
            onBack()
        }
    }

    // Once leaving is true, this handler stops intercepting back presses.
    BackHandler(enabled = !leaving) { leavePlayer() }

    // Load album detail and restore the last watched episode and position.
    LaunchedEffect(albumId) {
        try {
            // The album detail supplies the episode list plus the last watched video id and
            // position.
            val detail = Repository.albumDetail(albumId)
            videos = detail.videos
            // indexOfFirst gives -1 when no episode matches lastVideoId, and playback then starts
            // at episode 0. If the third episode matches, it starts at index 2.
            val lastIdx = detail.videos.indexOfFirst { it.id == detail.lastVideoId }
            val startIndex = if (lastIdx >= 0) lastIdx else 0
            // Seconds to milliseconds, with null treated as 0: a lastPositionSec of 95 becomes
            // 95,000 ms.
            resumePositionMs = (detail.lastPositionSec ?: 0L) * 1000L
            currentIndex = startIndex
            // Start playback after list is ready.
            playTick++
        } catch (e: ApiException) {
            // The message is drawn centered, and videos stays null, so no controls appear.
            loadError = e.message
        }
    }

    // Pause with the lifecycle and resume only what was paused that way.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Marks a pause made by the lifecycle. ON_RESUME then restarts only a video that was playing
    // when the app left the foreground, and not one the user paused.
    var pausedByLifecycle by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // An already paused player is left alone, so pausedByLifecycle stays false.
                Lifecycle.Event.ON_PAUSE -> if (player.isPlaying) {
                    pausedByLifecycle = true
                    player.pause()
                }
                Lifecycle.Event.ON_RESUME -> if (pausedByLifecycle) {
                    pausedByLifecycle = false
                    player.play()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the screen leaves or when the lifecycle owner changes,
        // which re-runs this effect.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Mirror the player's state into compose state and release the player with the screen.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Any state other than STATE_BUFFERING clears the spinner, including idle and
                // ended.
                isBuffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_BUFFERING || state == Player.STATE_READY) {
                    latestVideos?.getOrNull(latestIndex)?.let { VideoCacheManager.touchLastPlay(context, it.id) }
                }
                if (state == Player.STATE_ENDED) {
                    // latestPosition comes from the 500 ms polling loop, so the reported end
                    // position can lag the true end by up to half a second.
                    val ended = latestVideos?.getOrNull(latestIndex)
                    val endedSec = latestPosition / 1000
                    if (ended != null) {
                        scope.launch {
                            try {
                                Repository.reportProgress(ended.id, endedSec)
                            } catch (e: ApiException) {
                            }
                        }
                    }
                    // What happens next is decided in the completion effect keyed on endedTick,
                    // not inside the listener.
                    endedTick++
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Setting playerError hides the loading spinner and shows the message with a
                // reload button that calls startPlay on the same episode.
                playerError = error.message
                toast(context, error.message)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // The player cannot be used after release. This runs when the screen leaves
            // composition, after leavePlayer has already paused it.
            player.release()
        }
    }

    // Fetch the play URL of the current episode and start it whenever playTick changes.
    LaunchedEffect(playTick) {
        // Skips the first composition, where playTick is still 0 and the episode list is not ready
        // yet.
        if (playTick == 0) return@LaunchedEffect
        val list = videos ?: return@LaunchedEffect
        // An index outside the list, or a missing list, ends the effect without playing anything
        // or showing an error.
        val video = list.getOrNull(currentIndex) ?: return@LaunchedEffect
        try {
            val play = Repository.play(video.id)
            // The user is reloaded only when trialRemaining is zero or more and someone is logged
            // in. A negative value skips the reload.
            if (play.trialRemaining >= 0 && Repository.profile.value != null) {
                Repository.loadUser()
            }
            // Logged-out users always get false here; otherwise the favourite flag is fetched for
            // this episode. An ApiException from this call also reaches the catch below.
            isFavorite = if (Repository.profile.value == null) false else Repository.isFavorite(video.id)
            val url = play.url
            // Look up the duration off the main thread.
            withContext(Dispatchers.IO) {
                Repository.durationOf(url)
            }?.let { if (it > 0) durationMs = it }
            // The custom cache key ties cached data to the episode id rather than to the URI
            // string.
            val mediaItem = MediaItem.Builder()
                .setUri(url)
                .setCustomCacheKey(VideoCacheManager.cacheKey(video.id))
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()
            // The seek comes after prepare and before playback starts. It is cleared at once, so a
            // later retry of this episode does not jump back to the old position.
            if (resumePositionMs > 0) {
                player.seekTo(resumePositionMs)
                resumePositionMs = 0L
            }
            // Playback begins as soon as the player has buffered enough, and isBuffering follows
            // the state changes.
            player.playWhenReady = true
        } catch (e: ApiException) {
            // 4030 means the episode needs a membership.
            if (e.code == 4030) {
                showMemberDialog = true
            } else {
                // Any other API error shows the retry overlay and a toast.
                playerError = e.message
                toast(context, e.message)
            }
        }
    }

    // On completion, honor playback mode.
    LaunchedEffect(endedTick) {
        // Skips the initial key value 0, which is not a real completion.
        if (endedTick == 0L) return@LaunchedEffect
        val list = videos ?: return@LaunchedEffect
        // latestMode is used so that a mode change made during playback applies to this
        // completion.
        when (latestMode) {
            // Single loop replays the same media item from the start without fetching the URL
            // again.
            PlayMode.SINGLE_LOOP -> { player.seekTo(0); player.play() }
            // Wraps around the list: with 5 episodes, index 4 moves to 0. This bypasses startPlay,
            // because the listener has already reported the ended episode.
            PlayMode.LIST_LOOP -> { currentIndex = (currentIndex + 1) % list.size; playTick++ }
        }
    }

    // Poll the position every 500 ms and report progress after every 15 s of playback.
    LaunchedEffect(player) {
        // Holds the position of the last periodic report, local to this loop. It follows the
        // position back when another episode starts or the user seeks backward.
        var lastReportedMs = 0L
        while (true) {
            if (player.isPlaying) {
                // coerceAtLeast(0) keeps the UI away from the negative values the player returns,
                // such as the unset duration while it is still unknown.
                positionMs = player.currentPosition.coerceAtLeast(0)
                durationMs = player.duration.coerceAtLeast(0)
                if (positionMs < lastReportedMs) lastReportedMs = positionMs
                // The check compares positions, not wall time. A report at 15,200 ms sends 15 s,
                // and the next one waits until the position reaches 30,200 ms.
                if (positionMs - lastReportedMs >= 15000L) {
                    lastReportedMs = positionMs
                    latestVideos?.getOrNull(currentIndex)?.let {
                        Repository.reportProgress(it.id, positionMs / 1000)
                    }
                }
            }
            // Polling goes on while paused, but positionMs and durationMs are updated only while
            // playing, so the time label stays still during a pause.
            delay(500)
        }
    }

    // Hide the controls after 3 s without interaction while no panel is open.
    LaunchedEffect(interactionTick, controlsVisible, showSpeedPanel, showEpisodePanel) {
        // Any change to a key restarts the effect. Tapping at 0 s and again at 2 s bumps
        // interactionTick and moves the hide from 3 s to 5 s. While the controls are hidden or a
        // panel is open, no timer runs.
        if (!controlsVisible || showSpeedPanel || showEpisodePanel) return@LaunchedEffect
        delay(3000)
        controlsVisible = false
    }

    // Runs once per visit to the screen, off the main thread.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            enforceCachePolicy(context)
        }
    }

    // Keep the screen on while the player is shown.
    val activity = context as? Activity
    DisposableEffect(Unit) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    val episodeListState = rememberLazyListState()
    // Each time the episode panel opens, the list is scrolled so the current episode is at the
    // top.
    LaunchedEffect(showEpisodePanel) {
        if (showEpisodePanel) episodeListState.requestScrollToItem(currentIndex)
    }

    // Control taps are ignored while the member dialog is open; otherwise they restart the auto-hide timer.
    fun guard(): Boolean {
        if (showMemberDialog) return false
        interactionTick++
        return true
    }

    // Switches to the episode at index, saving the position of the one playing now.
    fun startPlay(index: Int, startPositionMs: Long = 0L) {
        // The outgoing episode and its position are captured before currentIndex changes below.
        val previous = latestVideos?.getOrNull(latestIndex)
        val previousSec = latestPosition / 1000
        if (previous != null) {
            scope.launch {
                try {
                    Repository.reportProgress(previous.id, previousSec)
                } catch (e: ApiException) {
                }
            }
        }
        // Stops the current media so that old frames and state do not carry over. The play effect
        // then sets the new media item.
        player.stop()
        showMemberDialog = false
        playerError = null
        isBuffering = true
        positionMs = 0L
        durationMs = 0L
        // Every call in this screen uses the default 0, so a switched-to episode always starts
        // from the beginning.
        resumePositionMs = startPositionMs
        currentIndex = index
        showSpeedPanel = false
        showEpisodePanel = false
        controlsVisible = true
        // Bumping the key cancels any play effect still running for the previous episode and
        // starts a new one.
        playTick++
    }

    // Null until the list loads, which keeps both control bars hidden.
    val video = videos?.getOrNull(currentIndex)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once. The built-in controller is off because the overlays below draw
        // the controls, and keepContentOnPlayerReset keeps the last frame visible across stops and
        // detaching.
        AndroidView(
            factory = { ctx ->
                val view = PlayerView(ctx)
                view.useController = false
                view.setKeepContentOnPlayerReset(true)
                view.player = player
                playerView = view
                view
            },
            modifier = Modifier.fillMaxSize(),
        )

        // A full-size tap layer under the overlays. Checked in order: while locked, a tap toggles
        // the unlock button; an open speed or episode panel is closed; otherwise the controls are
        // toggled and the hide timer restarts.
        Box(
            Modifier.fillMaxSize().clickableNoRipple {
                if (locked) {
                    showUnlockButton = !showUnlockButton
                } else if (showSpeedPanel) {
                    showSpeedPanel = false
                } else if (showEpisodePanel) {
                    showEpisodePanel = false
                } else {
                    controlsVisible = !controlsVisible
                    interactionTick++
                }
            }
        )

        // The spinner needs a loaded list and no error of either kind, so it does not overlap the
        // error overlays.
        if (loadError == null && playerError == null && isBuffering && videos != null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(44.dp), color = orange, strokeWidth = 3.5.dp)
                Text(
                    "加载中…",
                    modifier = Modifier.padding(top = 10.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                )
            }
        }

        // The reload button re-runs startPlay on the same index, which also clears playerError and
        // reports the current position.
        if (playerError != null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(playerError ?: "", color = Color.White, fontSize = 14.sp)
                Row(
                    Modifier
                        .padding(top = 12.dp)
                        .background(orange, RoundedCornerShape(50))
                        .clickableNoRipple { startPlay(currentIndex) }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp), tint = Color.White)
                    Text(" 重新加载", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        if (loadError != null) {
            Text(loadError ?: "", modifier = Modifier.align(Alignment.Center), color = Color.White)
        }

        // Shown only during the initial album load, before the list arrives or fails.
        if (videos == null && loadError == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = orange)
        }

        // The top bar is hidden while locked, and it follows the same visibility flag as the
        // bottom panel.
        if (controlsVisible && !locked && video != null) {
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    "返回",
                    Modifier.clickableNoRipple { leavePlayer() }.padding(6.dp).size(28.dp),
                    tint = Color.White,
                )
                // The episode index is zero-padded to two digits: index 3 shows as "03", and 12
                // shows as "12".
                Text(
                    "%02d".format(video.index) + " " + video.name,
                    modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                    color = Color.White,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    "收藏",
                    Modifier
                        .clickableNoRipple {
                            // A logged-out tap opens the login dialog instead of calling the API.
                            if (Repository.profile.value == null) {
                                showLoginDialog = true
                            } else {
                                scope.launch {
                                    try {
                                        // The flag is changed only after toggleFavorite succeeds,
                                        // so a failure leaves the icon as it was.
                                        isFavorite = Repository.toggleFavorite(video.id)
                                    } catch (e: ApiException) {
                                        toast(context, e.message)
                                    }
                                }
                            }
                        }
                        .padding(6.dp)
                        .size(28.dp),
                    tint = if (isFavorite) Color(0xFFEE3F4D) else Color.White,
                )
            }
        }

        // Bottom panel with play/pause, the seek bar, skip buttons, time, loop mode, speed,
        // episode list and lock.
        if (controlsVisible && !locked && video != null) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 12.dp)
                    .fillMaxWidth()
                    .shadow(8.dp, RoundedCornerShape(18.dp))
                    .background(Color(0x991A1A1A), RoundedCornerShape(18.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(42.dp)
                            .background(Brush.linearGradient(listOf(orange, orangeDeep)), CircleShape)
                            .clickableNoRipple {
                                if (guard()) {
                                    // Pausing also reports the position. Resuming reports nothing.
                                    if (isPlaying) {
                                        player.pause()
                                        val paused = latestVideos?.getOrNull(latestIndex)
                                        val pausedSec = latestPosition / 1000
                                        if (paused != null) {
                                            scope.launch {
                                                try {
                                                    Repository.reportProgress(paused.id, pausedSec)
                                                } catch (e: ApiException) {
                                                }
                                            }
                                        }
                                    } else {
                                        player.play()
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            "播放/暂停",
                            Modifier.size(28.dp),
                            tint = Color.White,
                        )
                    }

                    // Drag state lives inside the panel, so it resets whenever the controls are
                    // hidden and shown again.
                    var dragging by remember { mutableStateOf(false) }
                    var dragFraction by remember { mutableFloatStateOf(0f) }
                    // During a drag the bar follows the finger; otherwise it uses position over
                    // duration, for example 30,000 / 120,000 = 0.25. With an unknown duration it
                    // shows 0.
                    val progress = (
                        if (dragging) dragFraction
                        else if (durationMs > 0L) positionMs.toFloat() / durationMs
                        else 0f
                        ).coerceIn(0f, 1f)
                    // The three lambdas mark the drag start, track the dragged fraction, and seek
                    // on release.
                    CustomSeekBar(
                        progress,
                        true,
                        { dragging = true },
                        { fraction ->
                            dragFraction = fraction
                            // positionMs follows the drag so that the time label previews the
                            // target before any seek happens.
                            positionMs = (fraction * durationMs).toLong()
                        },
                        {
                            // The seek happens only on release: a fraction of 0.5 on 600,000 ms
                            // seeks to 300,000. dragging is cleared even when guard rejects the
                            // tap.
                            if (guard()) player.seekTo((dragFraction * durationMs).toLong())
                            dragging = false
                        },
                        Modifier.weight(1f).padding(horizontal = 10.dp),
                    )

                    Icon(
                        Icons.Filled.SkipPrevious,
                        "上一个",
                        Modifier.size(30.dp).clickableNoRipple {
                            // Has no effect on the first episode, and the icon is dimmed there.
                            if (currentIndex > 0) startPlay(currentIndex - 1)
                        },
                        tint = if (currentIndex > 0) Color.White else Color(0x66FFFFFF),
                    )
                    Icon(
                        Icons.Filled.SkipNext,
                        "下一个",
                        Modifier.padding(start = 10.dp).size(30.dp).clickableNoRipple {
                            // Moves forward only up to the last episode. Unlike list-loop
                            // completion, it does not wrap around.
                            if (currentIndex < (videos?.size ?: 0) - 1) startPlay(currentIndex + 1)
                        },
                        tint = if (currentIndex < (videos?.size ?: 0) - 1) Color.White else Color(0x66FFFFFF),
                    )
                }

                Row(
                    Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        formatTime(positionMs) + "/" + formatTime(durationMs),
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 11.sp,
                    )
                    Box(Modifier.weight(1f))
                    Icon(
                        if (playMode == PlayMode.SINGLE_LOOP) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                        "循环模式",
                        Modifier.size(24.dp).clickableNoRipple {
                            if (guard()) {
                                // Switches between the two modes. The completion effect picks up
                                // the new mode through latestMode.
                                playMode = if (playMode == PlayMode.LIST_LOOP) PlayMode.SINGLE_LOOP else PlayMode.LIST_LOOP
                                toast(context, if (playMode == PlayMode.SINGLE_LOOP) "单集循环" else "列表循环")
                            }
                        },
                        tint = Color.White,
                    )
                    Text(
                        if (speed == 1f) "倍速" else "${speed}X",
                        modifier = Modifier.padding(start = 20.dp).clickableNoRipple {
                            if (guard()) {
                                showSpeedPanel = !showSpeedPanel
                                showEpisodePanel = false
                                interactionTick++
                            }
                        },
                        color = if (speed == 1f) Color.White else orange,
                        fontSize = 13.sp,
                        fontWeight = if (speed == 1f) FontWeight.Normal else FontWeight.Bold,
                    )
                    Text(
                        "选集",
                        modifier = Modifier.padding(start = 20.dp).clickableNoRipple {
                            if (guard()) {
                                showEpisodePanel = !showEpisodePanel
                                showSpeedPanel = false
                                interactionTick++
                            }
                        },
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    Icon(
                        Icons.Filled.Lock,
                        "锁屏",
                        Modifier.padding(start = 20.dp).size(22.dp).clickableNoRipple {
                            if (guard()) {
                                // Locking hides both bars. From then on, the base tap layer only
                                // toggles the unlock button.
                                locked = true
                                controlsVisible = false
                                showUnlockButton = false
                            }
                        },
                        tint = Color.White,
                    )
                }
            }
        }

        if (locked && showUnlockButton) {
            Icon(
                Icons.Filled.Lock,
                "解锁",
                Modifier
                    .align(Alignment.Center)
                    .background(Color(0x66000000), CircleShape)
                    .padding(14.dp)
                    .size(30.dp)
                    .clickableNoRipple {
                        // Unlocking brings the controls back and restarts the auto-hide timer.
                        locked = false
                        controlsVisible = true
                        interactionTick++
                    },
                tint = Color.White,
            )
        }

        if (showSpeedPanel) {
            Column(
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(112.dp)
                    .background(Color(0xB3000000))
                    .padding(horizontal = 8.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                for (option in SPEED_OPTIONS) {
                    // Exact float equality works here because speed is only ever set from these
                    // same list values, or from its initial 1f.
                    val selected = option == speed
                    Text(
                        "${option}X",
                        modifier = Modifier
                            .background(if (selected) orange else Color.Transparent, RoundedCornerShape(50))
                            .clickableNoRipple {
                                speed = option
                                // The new speed goes straight to the player. The panel then closes
                                // and the hide timer restarts.
                                player.setPlaybackSpeed(option)
                                showSpeedPanel = false
                                interactionTick++
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selected) Color.White else Color(0xFFCCCCCC),
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
        }

        if (showEpisodePanel && videos != null) {
            Column(
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(230.dp)
                    .background(Color(0xE6333333))
            ) {
                Text(
                    "选集",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                LazyColumn(Modifier.fillMaxSize(), state = episodeListState) {
                    // Rows are keyed by video id, which keeps their identity stable while the list
                    // scrolls.
                    items(videos ?: emptyList(), key = { it.id }) { item ->
                        val selected = item.id == video?.id
                        Text(
                            "%02d".format(item.index) + " " + item.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickableNoRipple {
                                    // The index is looked up by id in the current list rather than
                                    // taken from the row's position. A missing id does nothing.
                                    val target = (videos ?: emptyList()).indexOfFirst { it.id == item.id }
                                    if (target >= 0) startPlay(target)
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            color = if (selected) orange else Color.White,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }

    // The first action closes the dialog and opens the profile, while the second only closes it.
    // startPlay also clears this flag.
    if (showMemberDialog) {
        MemberDialog(
            "兑换会员",
            {
                showMemberDialog = false
                onOpenProfile()
            },
            { showMemberDialog = false },
        )
    }

    if (showLoginDialog) {
        // Shown when a logged-out user taps favourite. The confirm button closes the dialog and
        // calls onOpenLogin.
        AlertDialog(
            onDismissRequest = { showLoginDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLoginDialog = false
                    onOpenLogin()
                }) { Text("去登录") }
            },
            dismissButton = {
                TextButton(onClick = { showLoginDialog = false }) { Text("取消") }
            },
            title = { Text("提示") },
            text = { Text("请先登录") },
        )
    }
}

/**
 * Choices for the speed panel. The initial speed 1f matches the third entry, so that entry is
 * highlighted at first.
 */
private val SPEED_OPTIONS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f)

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
internal fun startPlay(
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
    controlsVisible: MutableState<Boolean>,
    showEpisodePanel: MutableState<Boolean>,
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
    controlsVisible.value = true
    showEpisodePanel.value = false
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
    endedTick: MutableLongState,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
    latestPosition: State<Long>,
): DisposableEffectResult {
    val listener = PlayerListener(
        isPlaying, isBuffering, playlist, currentIndex, context, endedTick, errorMessage,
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

/*
 * Draws a seek bar as a dim full-width track, an orange fill and a white thumb, all placed by one
 * displayed fraction. That fraction comes from the drag value during a drag, from a pending tap
 * position until playback catches up, and otherwise from the clamped incoming progress. Tap and
 * drag x positions become fractions of the measured width. A drag calls onSeekStart, then onSeek
 * on each move, then onSeekEnd. A tap calls only onSeek and then onSeekEnd.
 */
// A thin progress track with a thumb that reports seek positions while the user taps or drags.
@Composable
private fun CustomSeekBar(
    progress: Float,
    enabled: Boolean,
    onSeekStart: () -> Unit,
    onSeek: (Float) -> Unit,
    onSeekEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts at 1 so valueAt never divides by zero before the first measurement; onSizeChanged
    // then stores the pixel width.
    var width by remember { mutableIntStateOf(1) }
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }
    // Tapped position shown until the reported progress catches up with it.
    var pendingProgress by remember { mutableStateOf<Float?>(null) }
    val displayed = when {
        dragging -> dragValue
        pendingProgress != null -> {
            // With a pending 0.50 and a reported 0.49, the gap is under 0.02, so pending is
            // cleared and this pass already shows 0.49.
            if (abs(progress - pendingProgress!!) < 0.02f) pendingProgress = null
            pendingProgress ?: progress.coerceIn(0f, 1f)
        }
        else -> progress.coerceIn(0f, 1f)
    }
    val thumbSize = 7.dp
    fun valueAt(x: Float): Float {
        // With a width of 400 px, x = 100 gives 0.25; x = -20 clamps to 0 and x = 500 clamps to 1.
        return (x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
    }
    Box(
        modifier = modifier
            .height(26.dp)
            .onSizeChanged { width = it.width.coerceAtLeast(1) }
            .pointerInput(enabled) {
                detectTapGestures {
                    if (enabled) {
                        // Holds the thumb at the tapped point so it doesn't jump back while
                        // progress still reports the old position.
                        pendingProgress = valueAt(it.x)
                        onSeek(valueAt(it.x))
                        onSeekEnd()
                    }
                }
            }
            .pointerInput(enabled) {
                detectHorizontalDragGestures(
                    onDragStart = {
                        if (enabled) {
                            dragging = true
                            // Drops any earlier tap target so that only dragValue drives the
                            // display during the drag.
                            pendingProgress = null
                            dragValue = valueAt(it.x)
                            onSeekStart()
                            onSeek(dragValue)
                        }
                    },
                    onHorizontalDrag = { change, _ ->
                        if (enabled) {
                            // Consuming the change keeps ancestor gesture handlers from acting on
                            // the same movement.
                            change.consume()
                            dragValue = valueAt(change.position.x)
                            onSeek(dragValue)
                        }
                    },
                    onDragEnd = {
                        if (enabled && dragging) {
                            dragging = false
                            onSeekEnd()
                        }
                    },
                    onDragCancel = {
                        dragging = false
                    }
                )
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier.fillMaxWidth().height(4.dp).clip(CircleShape)
                .background(Color(0x55ffffff))
        )
        Box(
            Modifier.fillMaxWidth(displayed).height(4.dp).clip(CircleShape)
                .background(orange)
        )
        val thumbPx = with(LocalDensity.current) { thumbSize.toPx() }
        // Subtracting half the 14 dp thumb centres it on the fill's end: at width 400 px, progress
        // 0.5 and density 2, the offset is 200 - 14 = 186.
        val thumbX = (width * displayed).toInt() - thumbPx.toInt()
        Box(
            Modifier
                .offset { IntOffset(thumbX, 0) }
                .size(14.dp)
                .shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape)
        )
    }
}

/*
 * Small helpers read and write Compose state holders for a custom seek bar and a player screen.
 * Each one only gets or sets one holder's value, so a write made through them triggers
 * recomposition of whatever reads that holder. The two restart composables pass their arguments
 * straight through to CustomSeekBar and PlayerScreen.
 */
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
    onSeekStart: () -> Unit,
    onSeek: (Float) -> Unit,
    onSeekEnd: () -> Unit,
    modifier: Modifier,
) {
    // The arguments are passed by position, so their order must match CustomSeekBar's parameter
    // list.
    CustomSeekBar(progress, enabled, onSeekStart, onSeek, onSeekEnd, modifier)
}

// Re-runs PlayerScreen with the same arguments on recomposition.
@Composable
private fun RestartPlayerScreen(
    albumId: Long,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenLogin: () -> Unit,
) {
    // The arguments go by position in the same order as PlayerScreen's parameters.
    PlayerScreen(albumId, onBack, onOpenProfile, onOpenLogin)
}
