package com.zalnotix.xuetang

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.Session
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.YiyaStubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    init { TestBackend.stub; Repository.onSessionExpired() }
    private val stub = TestBackend.stub

    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(MainThread)

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs a user in with the given favourites and opens the profile from home. */
    private fun openProfileAs(phone: String, vararg favorites: Long): YiyaStubServer.User {
        runBlocking { Repository.login(phone, Repository.smsCode(phone)!!) }
        val user = stub.users.getValue(phone)
        favorites.forEach { user.favorites[it] = System.currentTimeMillis() }
        waitFor("ABC Song")
        compose.onNodeWithContentDescription("个人中心").performClick()
        waitFor(phone)
        return user
    }

    @After fun reset() = Repository.onSessionExpired()

    @Test fun showsTheUserAndEachListFromTheStandIn() {
        val user = openProfileAs("13600000001", 1101)
        user.progress[11] = 1102L to 75L
        waitFor("非会员 · 剩余试看 3 次")
        waitFor("ABC Song · ABC Song 1")
        compose.onNodeWithText("观看历史").performClick()
        waitFor("ABC Song · ABC Song 2 · 1:15")
        compose.onNodeWithText("登录设备").performClick()
        waitFor("· 绑定于 20")
        waitFor("· 在线")
        compose.onNodeWithText("我的收藏").performClick()
        waitFor("ABC Song · ABC Song 1")
        compose.onNodeWithText("ABC Song · ABC Song 1").performClick()
        waitFor("02 ABC Song 2")
    }

    @Test fun redeemRefusesABadCodeAndMakesAMemberWithAGoodOne() {
        openProfileAs("13600000002")
        compose.onNodeWithText("兑换会员").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("NOPE")
        ShadowToast.reset()
        compose.onNodeWithText("兑换").performClick()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("兑换码无效或已使用", ShadowToast.getTextOfLatestToast())
        compose.onNode(hasSetTextAction()).performTextReplacement("XT2026VIP")
        compose.onNodeWithText("兑换").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("会员", substring = false)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun removingSelectedFavoritesDeletesThemOnTheStandInAndReloads() {
        val user = openProfileAs("13600000003", 1101, 3101)
        waitFor("三字经 · 三字经 1")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("三字经 · 三字经 1").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("三字经", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("ABC Song · ABC Song 1").assertExists()
        assertEquals(setOf(1101L), user.favorites.keys)
    }

    @Test fun logoutReturnsToTheSignedOutProfile() {
        openProfileAs("13600000004")
        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("退出").performClick()
        waitFor("登录 / 注册")
        waitFor("登录后查看收藏和观看历史")
        assertNull(Session.accessToken)
    }
}
