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
        // Holds the position of the last periodic report, local to this loop.
        var lastReportedMs = 0L
        while (true) {
            if (player.isPlaying) {
                // coerceAtLeast(0) keeps the UI away from the negative values the player returns,
                // such as the unset duration while it is still unknown.
                positionMs = player.currentPosition.coerceAtLeast(0)
                durationMs = player.duration.coerceAtLeast(0)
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
            VideoCacheManager.warmUp(context)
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
                                        // The new value is computed from the current flag, and the
                                        // flag is changed only after setFavorite succeeds, so a
                                        // failure leaves the icon as it was.
                                        val target = !isFavorite
                                        Repository.setFavorite(video.id, target)
                                        isFavorite = target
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
