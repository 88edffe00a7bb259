/*
 * Draws a login page where the user enters a phone number and a 4-digit SMS code, and both sending
 * the code and logging in depend on an agreement checkbox. LoginScreen keeps phone, code, agreed,
 * countdown and submitting as remembered Compose state. It passes the state holders, not their
 * current values, to sendSmsCode, resendSmsCode and performLogin, so those coroutines read the
 * latest input and can write results back. When the agreement is unchecked, the send button opens
 * a dialog instead, and confirming it sets agreed and sends. startCountdown sets a 60-second
 * countdown running on a given scope and shows a toast.
 */
package com.zalnotix.xuetang.feature.login

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnotix.xuetang.core.theme.cardBg
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.pageBg
import com.zalnotix.xuetang.core.theme.SplitLine
import com.zalnotix.xuetang.core.theme.textHint
import com.zalnotix.xuetang.core.theme.textMain
import com.zalnotix.xuetang.core.ui.AgreementDialog
import com.zalnotix.xuetang.core.ui.AgreementType
import com.zalnotix.xuetang.core.ui.cameraStartPadding
import com.zalnotix.xuetang.core.ui.clickableNoRipple
import com.zalnotix.xuetang.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Anchored at both ends, so only a string of exactly 11 digits whose first digit is 1 matches:
 * "10000000000" passes, while "0000000000" (10 digits) or a 12-digit string fails.
 */
private val PHONE_REGEX = Regex("^1\\d{10}$")
/**
 * Exactly four digits; the code field already drops non-digits and caps input at 4, so any
 * full-length entry matches.
 */
private val CODE_REGEX = Regex("^\\d{4}$")

// 启动 60 秒倒计时并提示已发送；有演示验证码时一并显示
fun startCountdown(scope: CoroutineScope, context: Context, countdown: MutableIntState, demoCode: String?) {
    // Setting 60 before launching makes countdown > 0 at once, so LoginScreen greys the send
    // button and ignores taps before the first tick.
    countdown.intValue = 60
    // The loop runs on the caller's scope, so cancelling that scope stops the countdown and leaves
    // the last value in the state.
    scope.launch {
        // The check runs before each one-second delay and the decrement after it, so 60 reaches 0
        // after about 60 seconds and the loop then exits.
        while (countdown.intValue > 0) { delay(1000); countdown.intValue-- }
    }
    // The toast fires right after launch without waiting for the coroutine; a non-null demoCode is
    // appended to the message.
    toast(context, if (demoCode != null) "验证码已发送（演示验证码：" + demoCode + "）" else "验证码已发送")
}

/**
 * onBack serves as the back arrow's click handler and is also passed to performLogin as an
 * argument.
 */
@Composable
fun LoginScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The holder is kept alongside the delegate because sendSmsCode, resendSmsCode and
    // performLogin take the MutableState itself, while UI code reads and writes through phone.
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // 协议勾选单独管理，默认未勾选
    var agreed by remember { mutableStateOf(false) }
    // 60秒倒计时
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    // 未勾选时点"获取验证码"的提示弹窗
    var showAgreementDialog by remember { mutableStateOf(false) }
    // 查看协议内容（非勾选）的弹窗，PRIVACY / MEMBER
    var agreementType by remember { mutableStateOf<AgreementType?>(null) }
    // Within this composable only submit writes it, setting it to true; performLogin receives the
    // holder.
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // 跟随组合生命周期的协程作用域：发送验证码、登录提交在这里跑
    val coroutineScope = rememberCoroutineScope()

    // The button's enabled condition already requires a valid phone and a 4-digit code, so submit
    // only checks the agreement. Example: a valid phone and code with the box unchecked shows a
    // toast, and no login is launched.
    val submit: () -> Unit = submit@{
        if (!agreed) {
            toast(context, "请先阅读并同意协议")
            return@submit
        }
        // Set before launching so that the next recomposition disables the button and shows the
        // spinner, which keeps a second tap from starting a second login.
        submitting = true
        // Runs on the composition-bound scope, so leaving the screen cancels an in-flight login.
        coroutineScope.launch { performLogin(context, onBack, phoneState, codeState, submittingState) }
    }

    // 协程作用域：倒计时在这里跑，离开页面时取消
    val scope = rememberCoroutineScope()
    // 点击空白区域收起键盘
    val keyboardController = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current

    // The outer column fills the screen; its tap detector covers empty areas so that tapping the
    // background dismisses the soft keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .statusBarsPadding()
            // 点空白收键盘
            .pointerInput(Unit) {
                // The keyboard controller can be null, hence the safe call; the tap only hides the
                // keyboard and changes no state.
                detectTapGestures(onTap = { keyboardController?.hide() })
            },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 顶部返回栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // 左侧额外让出 cameraStartPadding
                .padding(start = cameraStartPadding() + 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The arrow is tappable without a ripple and calls onBack directly, with no check of
            // submitting state.
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                // 无障碍描述：读屏朗读返回按钮语义
                contentDescription = "返回",
                modifier = Modifier.size(26.dp).clickableNoRipple(onBack),
                tint = textMain
            )
            // 标题视觉居中
            Text(
                text = "验证码登录",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // 手机号 + 验证码 + 协议 作为整体居中
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
        // A fixed 440dp column centred in the remaining space holds the phone field, code row,
        // login button and agreement row.
        Column(
            modifier = Modifier.width(440.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
        // 手机号输入（胶囊）
        BasicTextField(
            value = phone,
            onValueChange = { input -> phone = input.filter { it.isDigit() }.take(11) },
            singleLine = true,
            textStyle = TextStyle(color = textMain, fontSize = 15.sp),
            cursorBrush = SolidColor(orange),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(cardBg, RoundedCornerShape(50))
                        .border(1.dp, SplitLine, RoundedCornerShape(50))
                        .padding(horizontal = 20.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The hint is drawn before inner(), so the text field sits on top; the hint
                    // disappears as soon as one digit is kept.
                    if (phone.isEmpty()) {
                        Text("请输入手机号", color = textHint, fontSize = 14.sp)
                    }
                    // decorationBox 的 inner 才是这里真正的输入区，没渲染等于输入看不见也输不了
                    inner()
                }
            }
        )

        // 验证码 + 获取验证码（胶囊）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .height(48.dp)
                .background(cardBg, RoundedCornerShape(50))
                .border(1.dp, SplitLine, RoundedCornerShape(50))
                .padding(start = 20.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the code field the row's width minus the send button, so the button
            // keeps its natural size.
            BasicTextField(
                value = code,
                onValueChange = { input -> code = input.filter { it.isDigit() }.take(4) },
                singleLine = true,
                textStyle = TextStyle(color = textMain, fontSize = 15.sp),
                cursorBrush = SolidColor(orange),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Same placeholder pattern as the phone field, based on the filtered code
                        // value.
                        if (code.isEmpty()) {
                            Text("请输入验证码", color = textHint, fontSize = 14.sp)
                        }
                        // decorationBox 的 inner 才是这里真正的输入区，没渲染等于输入看不见也输不了
                        inner()
                    }
                }
            )
            // sendEnabled only sets the colour; the click handler repeats the checks itself. For
            // example, with phone "138" the button is grey, yet tapping it still shows the
            // phone-error toast.
            val sendEnabled = PHONE_REGEX.matches(phone) && countdown == 0
            // The checks run in a fixed order: phone format, then the running countdown, then
            // agreement, so a bad number reports an error even while the countdown is active.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    // 不可点状态用浅灰，可点状态用橙色
                    .background(if (sendEnabled) orange else Color(0xFFDDDDDD))
                    .clickableNoRipple {
                        // 手机号不合法 → 提示并不发送
                        if (!PHONE_REGEX.matches(phone)) {
                            // The toast is the only feedback here; no state changes, and the
                            // countdown is not started.
                            toast(context, "手机号错误，请检查后重试")
                            return@clickableNoRipple
                        }
                        // 60秒倒计时内不可重复发送
                        if (countdown > 0) return@clickableNoRipple
                        // 还没勾选协议 → 先弹提示，同意并继续才发验证码
                        if (!agreed) {
                            // Opening the dialog replaces the send, and the code is sent only from
                            // the dialog's confirm button.
                            showAgreementDialog = true
                            return@clickableNoRipple
                        }
                        // 已勾选，直接调用后台发送验证码
                        coroutineScope.launch { sendSmsCode(context, phoneState, scope, countdownState) }
                    }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // While counting, the label shows the remaining seconds, for example "42s"; at 0
                // it goes back to the send text.
                Text(
                    text = if (countdown > 0) "${countdown}s" else "获取验证码",
                    fontSize = 12.sp,
                    color = Color.White
                )
            }
        }

        // 确定登录（橙底胶囊按钮）
        Button(
            onClick = submit,
            enabled = PHONE_REGEX.matches(phone) && CODE_REGEX.matches(code) && !submitting,
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp).height(46.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = orange,
                disabledContainerColor = Color(0xFFDDDDDD)
            )
        ) {
            // 提交中：按钮内显示旋转圈，否则显示"确定"
            if (submitting) {
                // The spinner replaces the label for as long as submitting is true, and the button
                // stays disabled because of !submitting.
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
            } else {
                Text("确定", fontWeight = FontWeight.Bold)
            }
        }

        // 协议勾选框 + 文案
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // 勾选框：橙色实心圆 + 白色对勾；未选中为卡片底色灰边圆，点击切换
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(if (agreed) orange else cardBg)
                    // 未选中：灰色边框；选中：橙色边框
                    .border(1.dp, if (agreed) orange else textHint, CircleShape)
                    .clickableNoRipple { agreed = !agreed },
                contentAlignment = Alignment.Center
            ) {
                // The check mark is drawn only when agreed; the circle's fill and border also
                // switch between orange and the unchecked colours.
                if (agreed) {
                    // 用一个小一点的白色对勾字符代替打钩图标
                    Text("✓", color = Color.White, fontSize = 11.sp)
                }
            }
            // 文案分段独立 Text，协议名可点击查看内容
            Text(" 我已阅读并同意", color = textHint, fontSize = 11.sp)
            // Tapping a title sets agreementType, which opens the agreement viewer below without
            // changing agreed.
            Text(
                "《用户隐私协议》",
                modifier = Modifier.clickableNoRipple { agreementType = AgreementType.PRIVACY },
                color = orange,
                fontSize = 11.sp
            )
            // A plain connector between the two tappable titles; it has no click handler.
            Text("和", color = textHint, fontSize = 11.sp)
            Text(
                "《会员服务协议》",
                modifier = Modifier.clickableNoRipple { agreementType = AgreementType.MEMBER },
                color = orange,
                fontSize = 11.sp
            )
        }
        }
        }
    }

    // 不勾协议时点获取验证码 → 弹窗提示"同意并继续发送验证码"
    if (showAgreementDialog) {
        // Confirming sets agreed to true and closes the dialog before launching resendSmsCode,
        // which gets the countdown scope and countdown holder. Dismissing or cancelling only
        // closes the dialog and leaves agreed unchanged.
        AlertDialog(
            onDismissRequest = { showAgreementDialog = false },
            text = { Text("未勾选时不允许登录，也不允许获取验证码。\n勾选后才允许获取验证码，表示你已阅读并同意。") },
            confirmButton = {
                TextButton(onClick = {
                    agreed = true
                    showAgreementDialog = false
                    // 同意后继续发送验证码并开始倒计时
                    coroutineScope.launch { resendSmsCode(context, phoneState, scope, countdownState) }
                }) { Text("同意并点验证码登录") }
            },
            dismissButton = {
                TextButton(onClick = { showAgreementDialog = false }) { Text("取消") }
            }
        )
    }

    // 查看协议内容弹窗（非勾选走这里）
    agreementType?.let { type ->
        AgreementDialog(type = type, onDismiss = { agreementType = null })
    }
}
