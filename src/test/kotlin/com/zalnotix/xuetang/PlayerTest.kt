/*
 * Robolectric tests of the player screen against the stub. They cover resuming from saved progress
 * with caching, switching episodes and play modes, the trial limit, toggling favourites, and
 * reloading after a play error. The player is found by walking the activity's view tree for a
 * PlayerView, and the current episode is told apart by the end of its media URI. There are two
 * kinds of wait. until only idles the main looper, while playUntil also moves Robolectric's clock
 * in small steps so that playback advances.
 */
package com.zalnotix.xuetang

import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.player.VideoCacheManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.YiyaStubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    @get:Rule val compose = launchApp()
    private val stub = TestBackend.stub

    /** Waits while the main looper runs what the app posted to it. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Lets the player run: Robolectric's clock, which ExoPlayer reads, moves only when told to. */
    private fun playUntil(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll moves the looper clock 10 ms and sleeps 50 ms of real time, which gives the
        // player's threads time to run between steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(50); condition()
    }

    /**
     * loadUser runs after the member flag is set, so the profile in memory matches the stub's
     * user.
     */
    private fun signInAs(phone: String, member: Boolean = true): YiyaStubServer.User =
        signIn(phone).also { it.member = member; runBlocking { Repository.loadUser() } }

    private fun openAlbum(name: String) {
        compose.waitFor(name)
        compose.onNodeWithText(name).performClick()
    }

    /**
     * A depth-first search that returns the player of the first PlayerView found. It returns null
     * if there is no PlayerView or its player is unset.
     */
    private fun findPlayer(v: View): Player? =
        (v as? PlayerView)?.player ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { findPlayer(it) }
    private fun player() = findPlayer(compose.activity.window.decorView)
    /**
     * Null until a media item is loaded.
     */
    private fun playing() = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** Taps a control, first bringing the auto-hidden controls back if needed. */
    private fun control(label: String) {
        if (compose.onAllNodes(hasText("选集")).fetchSemanticsNodes().isEmpty()) compose.onRoot().performClick()
        compose.onNodeWithContentDescription(label).performClick()
    }

    @After fun reset() { stub.failPath = null; Repository.onSessionExpired() }

    @Test fun albumPlaysFromTheStandInAndResumesWhereProgressLeftIt() {
        val user = signInAs("13500000001")
        // Album 11 is saved at video 1102 with position 1, so the player must open episode 2 at
        // 1000 ms or later.
        user.progress[11] = 1102L to 1L
        onNetwork(compose.activity, NetworkCapabilities.TRANSPORT_WIFI)
        openAlbum("ABC Song")
        compose.waitFor("02 ABC Song 2")
        until { playing()?.endsWith("media/1102.wav") == true }
        // The position is checked both before and after playback starts, so starting play must not
        // undo the seek.
        assertTrue(player()!!.currentPosition >= 1000)
        playUntil { player()!!.isPlaying }
        assertTrue(player()!!.currentPosition >= 1000)
        val context = compose.activity
        // Playing fills the video cache under key v1102 and records last_play_1102 in the
        // video_cache_policy preferences.
        assertTrue("v1102" in VideoCacheManager.getCache(context).keys)
        assertTrue(context.getSharedPreferences("video_cache_policy", 0).contains("last_play_1102"))
    }

    @Test fun episodePanelSwitchesAndThePlayModeDecidesWhatFollowsTheEnd() {
        val user = signInAs("13500000002")
        openAlbum("ABC Song")
        compose.waitFor("01 ABC Song 1")
        compose.onNodeWithText("选集").performClick()
        compose.onNodeWithText("03 ABC Song 3").performClick()
        // The switch reports progress to the stub under album 11.
        until { user.progress[11]?.first == 1101L }   // the switch saves episode 1
        playUntil { playing()?.endsWith("media/1101.wav") == true }     // list loop: 3 wraps to 1
        control("循环模式")
        val ends = List(3) {   // every end is reported; after the switch, single loop repeats one episode
            user.progress.clear()
            playUntil { user.progress[11] != null }
            user.progress.getValue(11).first
        }
        assertEquals(ends[1], ends[2])
    }

    @Test fun outOfTrialsGetsTheMemberDialogWhoseButtonOpensProfile() {
        val user = signInAs("13500000003", member = false)
        user.trials = 0   // the profile in memory still shows trials, the stand-in refuses the play
        openAlbum("ABC Song")
        // The page shows 兑换会员 for this user. Tapping it opens the profile, where the phone number
        // proves the user is still signed in.
        compose.waitFor("兑换会员")
        compose.onNodeWithText("兑换会员").performClick()
        compose.waitFor("13500000003")
    }

    @Test fun favouriteTogglesOnTheStandInAndSignedOutLeadsToLogin() {
        val user = signInAs("13500000004")
        openAlbum("ABC Song")
        until { playing()?.endsWith("media/1101.wav") == true }
        player()!!.pause()   // holds episode 1 while its heart is tapped
        control("收藏")
        // The stub keys favourites by video id, so 1101 appearing there shows that the toggle
        // reached it.
        until { 1101L in user.favorites }
        control("收藏")
        until { user.favorites.isEmpty() }
        // This ends the session in memory while the player stays open, so the third tap takes the
        // signed-out path.
        Repository.onSessionExpired()
        control("收藏")
        compose.waitFor("请先登录")
        compose.onNodeWithText("去登录").performClick()
        compose.waitFor("验证码登录")
    }

    @Test fun playErrorShowsReloadAndReloadPlaysAgain() {
        signInAs("13500000005")
        // Requests under app/videos/ fail while this is set, so playback errors and the reload
        // button appears.
        stub.failPath = "app/videos/"
        openAlbum("ABC Song")
        compose.waitFor("重新加载")
        stub.failPath = null
        // The label is matched as a substring, so other text may surround 重新加载.
        compose.onNodeWithText("重新加载", substring = true).performClick()
        playUntil { player()?.isPlaying == true }
    }
}
