/*
 * Shows a full-screen membership prompt dialog: a dimmed backdrop that dismisses on tap, with a
 * fixed-width white card centred on it. The card stacks an icon badge, a title and subtitle, a row
 * of privilege items, a footnote and a gradient call-to-action button. The caller owns visibility:
 * onDismiss is wired to both the system dismiss request and backdrop taps, while the button calls
 * only onButton, so the dialog stays up until the caller stops composing it.
 */
package com.zalnotix.xuetang.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zalnotix.xuetang.core.theme.orangeDeep
import com.zalnotix.xuetang.core.theme.orangeLight
import com.zalnotix.xuetang.core.theme.textHint

import kotlin.collections.listOf

/**
 * 会员提示弹窗，点击遮罩区域关闭。
 */
@Composable
fun MemberDialog(
    buttonText: String = "解锁会员",
    onButton: () -> Unit,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content span the whole window, so the Box below can
    // act as a scrim covering the screen rather than a platform-sized dialog frame.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = true, usePlatformDefaultWidth = false),
    ) {
        // The scrim colour's alpha byte 0x52 is 82 of 255, roughly 32 percent black; tapping
        // anywhere on it calls onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x52000000))
                .clickableNoRipple(onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // Shadow and background come before padding, so the 20dp and 22dp insets fall inside
            // the white rounded card. The empty click handler gives the card its own click target,
            // which is meant to keep taps on the card from reaching the scrim's dismiss handler.
            Column(
                modifier = Modifier
                    .width(330.dp)
                    .shadow(18.dp, RoundedCornerShape(24.dp))
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .clickableNoRipple {}
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The 46dp circular badge uses a light peach gradient behind a 26dp icon, leaving
                // 10dp of margin around the icon on each side.
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .background(Brush.linearGradient(listOf(Color(0xFFFFE9D2), Color(0xFFFFD9B3))), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.School, null, Modifier.size(26.dp), tint = orangeDeep)
                }
                Text(
                    "您当前还不是会员哦~",
                    modifier = Modifier.padding(top = 10.dp),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "—— 开通立享3大特权 ——",
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                    color = textHint,
                    fontSize = 11.sp,
                )
                // Children of this row are placed 20dp apart and top-aligned, so items of
                // different heights line up along their top edges.
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                    PrivilegeRow(40)
                }
                Text(
                    "更多会员权限正在快马加鞭赶来",
                    modifier = Modifier.padding(top = 14.dp, bottom = 14.dp),
                    color = textHint,
                    fontSize = 10.sp,
                )
                // The container is transparent and the content padding is zero, so the gradient
                // Box fills the whole 42dp pill. RoundedCornerShape(50) means 50 percent of the
                // height, which gives fully round ends.
                Button(
                    onClick = onButton,
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Brush.linearGradient(listOf(orangeLight, orangeDeep)), RoundedCornerShape(50)),
                        contentAlignment = Alignment.Center,
                    ) { Text(buttonText, color = Color.White, fontSize = 13.sp) }
                }
            }
        }
    }
}
