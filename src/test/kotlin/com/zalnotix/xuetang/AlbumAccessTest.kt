package com.zalnotix.xuetang

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalnotix.xuetang.core.network.Session
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumAccessTest {
    init { TestBackend.stub }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun signedOutWithoutTrialsGetsTheMemberDialogWhoseButtonOpensProfile() {
        TestBackend.stub.guestTrials[Session.deviceId] = 0
        waitFor("ABC Song")
        compose.onNodeWithText("ABC Song").performClick()
        waitFor("解锁会员")
        compose.onNodeWithText("解锁会员").performClick()
        waitFor("登录 / 注册")
    }

}
