/*
 * Robolectric UI tests of the profile screen against the stub. They cover the user card and each
 * list (favourites, history and devices), redeeming codes, removing selected favourites, and
 * logout. openProfileAs seeds the stub's user with favourites before opening the profile from
 * home, so the first favourites fetch already sees them. reset ends the session after each test.
 */
package com.zalnotix.xuetang

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.YiyaStubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule val compose = launchApp()
    private val stub = TestBackend.stub

    /** Signs a user in with the given favourites and opens the profile from home. */
    private fun openProfileAs(phone: String, vararg favorites: Long): YiyaStubServer.User {
        val user = signIn(phone)
        // Favourites are keyed by video id, with the current time as the value.
        favorites.forEach { user.favorites[it] = System.currentTimeMillis() }
        compose.waitFor("ABC Song")
        compose.onNodeWithContentDescription("个人中心").performClick()
        compose.waitFor(phone)
        return user
    }

    @After fun reset() = Repository.onSessionExpired()

    @Test fun showsTheUserAndEachListFromTheStandIn() {
        val user = openProfileAs("13600000001", 1101)
        // This is set after the profile opens. History is fetched only when its menu is chosen, so
        // the entry still shows, and 75 seconds renders as 1:15.
        user.progress[11] = 1102L to 75L
        compose.waitFor("非会员 · 剩余试看 3 次")
        compose.waitFor("ABC Song · ABC Song 1")
        compose.onNodeWithText("观看历史").performClick()
        compose.waitFor("ABC Song · ABC Song 2 · 1:15")
        compose.onNodeWithText("登录设备").performClick()
        // Only the start of the formatted bind time is matched.
        compose.waitFor("· 绑定于 20")
        compose.waitFor("· 在线")
        compose.onNodeWithText("我的收藏").performClick()
        compose.waitFor("ABC Song · ABC Song 1")
        // Tapping a favourite opens its album page, whose episode list contains 02 ABC Song 2.
        compose.onNodeWithText("ABC Song · ABC Song 1").performClick()
        compose.waitFor("02 ABC Song 2")
    }

    @Test fun redeemRefusesABadCodeAndMakesAMemberWithAGoodOne() {
        openProfileAs("13600000002")
        compose.onNodeWithText("兑换会员").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("NOPE")
        // A bad code toasts the server's refusal and leaves the field open for a second try.
        assertEquals("兑换码无效或已使用", compose.toastAfter { compose.onNodeWithText("兑换").performClick() })
        compose.onNode(hasSetTextAction()).performTextReplacement("XT2026VIP")
        compose.onNodeWithText("兑换").performClick()
        // The exact match on 会员 keeps 非会员 · … from counting. The card switches once
        // Repository.profile reports a member.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("会员", substring = false)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun removingSelectedFavoritesDeletesThemOnTheStandInAndReloads() {
        val user = openProfileAs("13600000003", 1101, 3101)
        compose.waitFor("三字经 · 三字经 1")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("三字经 · 三字经 1").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("确定").performClick()
        // The test waits until no node mentions 三字经. It then checks that the other favourite
        // survived, both on screen and in the stub.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("三字经", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("ABC Song · ABC Song 1").assertExists()
        assertEquals(setOf(1101L), user.favorites.keys)
    }

    @Test fun logoutReturnsToTheSignedOutProfile() {
        openProfileAs("13600000004")
        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("退出").performClick()
        compose.waitFor("登录 / 注册")
        compose.waitFor("登录后查看收藏和观看历史")
        // Logout also clears the stored access token.
        assertNull(Session.accessToken)
    }
}
