/*
 * Robolectric UI tests of the home screen against TestBackend.stub. Choosing a category lists its
 * albums, and a start-up failure shows the server's message. Tapping an album opens the player or
 * the member dialog, depending on sign-in, membership and trials left. After each test, the stub's
 * failure path is cleared and the session ended.
 */
package com.zalnotix.xuetang

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.Session
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule val compose = launchApp()
    private val stub = TestBackend.stub

    private fun tapAlbumAndSee(text: String) {
        compose.waitFor("ABC Song")
        compose.onNodeWithText("ABC Song").performClick()
        compose.waitFor(text)
    }

    @After fun reset() { stub.failPath = null; Repository.onSessionExpired() }

    @Test fun tappingACategoryShowsItsAlbums() {
        compose.waitFor("自然拼读")
        compose.onNodeWithText("自然拼读").performClick()
        compose.waitFor("Phonics A-Z")
        compose.onNodeWithText("Phonics A-Z").assertIsDisplayed()
    }

    @Test fun serverFailureAtStartShowsItsMessage() {
        stub.failPath = "app/"
        // Cached data is dropped first, so the recreated activity has to fetch again and meets the
        // failing path.
        forgetRepositoryMemory()
        compose.activityRule.scenario.recreate()
        compose.waitFor("服务器繁忙，请稍后重试")
    }

    @Test fun memberGoesToThePlayer() {
        signIn("13900000001").apply { member = true; trials = 0 }
        // Editing the stub's user does not change the profile in memory, so loadUser reloads it
        // before the tap.
        runBlocking { Repository.loadUser() }
        tapAlbumAndSee("01 ABC Song 1")
    }

    @Test fun signedInNonMemberWithTrialsGoesToThePlayer() {
        signIn("13900000002")
        tapAlbumAndSee("01 ABC Song 1")
    }

    @Test fun signedInWithoutTrialsGetsTheMemberDialog() {
        signIn("13900000003").trials = 0
        runBlocking { Repository.loadUser() }
        tapAlbumAndSee("解锁会员")
    }

    @Test fun signedOutWithTrialsOnThisDeviceGoesToThePlayer() {
        // Guest trials are counted per device id, which AuthInterceptor sends with every request.
        stub.guestTrials[Session.deviceId] = 2
        tapAlbumAndSee("01 ABC Song 1")
    }

    @Test fun signedOutWithoutTrialsGetsTheMemberDialogWhoseButtonOpensProfile() {
        stub.guestTrials[Session.deviceId] = 0
        tapAlbumAndSee("解锁会员")
        // For a signed-out user, tapping 解锁会员 leads to the profile's login entry.
        compose.onNodeWithText("解锁会员").performClick()
        compose.waitFor("登录 / 注册")
    }
}
