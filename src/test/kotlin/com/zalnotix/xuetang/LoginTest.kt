package com.zalnotix.xuetang

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    init { TestBackend.stub; Repository.onSessionExpired() }
    private val stub = TestBackend.stub

    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(MainThread)

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun openLogin() {
        waitFor("ABC Song")
        compose.onNodeWithContentDescription("个人中心").performClick()
        waitFor("登录 / 注册")
        compose.onNodeWithText("登录 / 注册").performClick()
        waitFor("验证码登录")
    }

    private fun type(phone: String, code: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(phone)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(code)
        compose.waitForIdle()
    }

    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @After fun reset() = Repository.onSessionExpired()

    @Test fun newUserSignsInWithTheStandInsCodeAndStaysSignedInAcrossARestart() {
        openLogin()
        type("13700000001", "")
        compose.onNodeWithText("获取验证码").performClick()
        val sent = toastAfter { compose.onNodeWithText("同意并点验证码登录").performClick() }
        assertEquals("验证码已发送（演示验证码：${stub.smsCodes["13700000001"]}）", sent)
        compose.onNodeWithText("60s").assertExists()

        val wrong = if (stub.smsCodes["13700000001"] == "0000") "1111" else "0000"
        type("13700000001", wrong)
        assertEquals("验证码错误", toastAfter { compose.onNodeWithText("确定").performClick() })
        compose.onNodeWithText("验证码登录").assertExists()

        compose.onNodeWithText("60s").assertExists()
        type("13700000001", stub.smsCodes.getValue("13700000001"))
        assertEquals("登录成功", toastAfter { compose.onNodeWithText("确定").performClick() })
        waitFor("非会员 · 剩余试看 3 次")
        compose.onNodeWithText("13700000001").assertExists()
        assertNotNull(Session.accessToken)

        // A new process starts without a profile in memory; the stored tokens bring it back.
        forgetRepositoryMemory()
        compose.activityRule.scenario.recreate()
        compose.waitUntil(20_000) { Repository.profile.value?.phone == "13700000001" }
    }

    @Test fun formChecksPhoneCodeAndAgreement() {
        openLogin()
        type("12345", "")
        assertEquals("手机号错误，请检查后重试", toastAfter { compose.onNodeWithText("获取验证码").performClick() })
        type("13700000002", "12")
        compose.onNodeWithText("确定").assertIsNotEnabled()
        type("13700000002", "1234")
        assertEquals("请先阅读并同意协议", toastAfter { compose.onNodeWithText("确定").performClick() })
        compose.onNodeWithText("《用户隐私协议》").performClick()
        waitFor("我们收集您的手机号")
    }
}
