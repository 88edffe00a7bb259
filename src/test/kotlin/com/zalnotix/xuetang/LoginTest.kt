/*
 * Robolectric UI tests of SMS-code login. One test follows the whole journey from the profile's
 * login entry: requesting a code, entering a wrong one and then the right one, and having the
 * session restored across activity restarts, both online and offline. The other checks the form's
 * rules on phone number, code length and agreement consent. The stub records the codes it sends
 * and can be switched offline. Afterwards, reset brings the network back and ends the session.
 */
package com.zalnotix.xuetang

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    @get:Rule val compose = launchApp()
    private val stub = TestBackend.stub

    private fun openLogin() {
        compose.waitFor("ABC Song")
        compose.onNodeWithContentDescription("个人中心").performClick()
        compose.waitFor("登录 / 注册")
        compose.onNodeWithText("登录 / 注册").performClick()
        compose.waitFor("验证码登录")
    }

    /**
     * This relies on field order: the first text field is the phone and the second is the code.
     */
    private fun type(phone: String, code: String) {
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(phone)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(code)
        compose.waitForIdle()
    }

    @After fun reset() { stub.offline = false; Repository.onSessionExpired() }

    @Test fun newUserSignsInWithTheStandInsCodeAndStaysSignedInAcrossARestart() {
        openLogin()
        type("13700000001", "")
        compose.onNodeWithText("获取验证码").performClick()
        // The code is sent only after 同意并点验证码登录 is tapped, and the toast quotes the code the stub
        // stored for this number.
        val sent = compose.toastAfter { compose.onNodeWithText("同意并点验证码登录").performClick() }
        assertEquals("验证码已发送（演示验证码：${stub.smsCodes["13700000001"]}）", sent)
        compose.onNodeWithText("60s").assertExists()

        // This picks a code that is sure to differ from the one the stub sent.
        val wrong = if (stub.smsCodes["13700000001"] == "0000") "1111" else "0000"
        type("13700000001", wrong)
        assertEquals("验证码错误", compose.toastAfter { compose.onNodeWithText("确定").performClick() })
        // A wrong code keeps the login page open, and the countdown keeps running.
        compose.onNodeWithText("验证码登录").assertExists()

        compose.onNodeWithText("60s").assertExists()
        type("13700000001", stub.smsCodes.getValue("13700000001"))
        assertEquals("登录成功", compose.toastAfter { compose.onNodeWithText("确定").performClick() })
        // A new user starts as a non-member with three trials.
        compose.waitFor("非会员 · 剩余试看 3 次")
        compose.onNodeWithText("13700000001").assertExists()
        assertNotNull(Session.accessToken)

        // A new process starts without a profile in memory; the stored tokens bring it back.
        forgetRepositoryMemory()
        compose.activityRule.scenario.recreate()
        // This polls Repository directly, because the restore needs no tap. The 20 s limit leaves
        // room for the start-up requests.
        compose.waitUntil(20_000) { Repository.profile.value?.phone == "13700000001" }

        // A start without network keeps the stored tokens, so the next start restores the profile.
        compose.onNodeWithContentDescription("返回").performClick()
        stub.offline = true
        forgetRepositoryMemory()
        compose.activityRule.scenario.recreate()
        // The error toast confirms that the start-up requests really failed.
        compose.waitFor("网络连接失败")
        stub.offline = false
        forgetRepositoryMemory()
        compose.activityRule.scenario.recreate()
        // Idling the main looper inside the wait lets posted start-up work run before each check.
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Repository.profile.value?.phone == "13700000001" }
    }

    @Test fun formChecksPhoneCodeAndAgreement() {
        openLogin()
        // A five-digit number fails validation as soon as a code is requested.
        type("12345", "")
        assertEquals("手机号错误，请检查后重试", compose.toastAfter { compose.onNodeWithText("获取验证码").performClick() })
        type("13700000002", "12")
        // With two digits 確定 stays disabled. Four digits enable it, and consent is checked next.
        compose.onNodeWithText("确定").assertIsNotEnabled()
        type("13700000002", "1234")
        assertEquals("请先阅读并同意协议", compose.toastAfter { compose.onNodeWithText("确定").performClick() })
        // The agreement link opens its text even before consent is given.
        compose.onNodeWithText("《用户隐私协议》").performClick()
        compose.waitFor("我们收集您的手机号")
    }
}
