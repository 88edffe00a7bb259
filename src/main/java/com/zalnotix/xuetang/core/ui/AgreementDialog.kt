/*
 * Shows a full-screen modal with an agreement's text, read from the app asset named by type.asset
 * and titled by type.title. The text lives in a remembered state string that starts empty and is
 * filled by a LaunchedEffect keyed on type, so a new type triggers a fresh read. The dimmed
 * backdrop and the close icon both call onDismiss. The white card stacks a header, a date line,
 * the scrollable agreement text and a footer.
 */
package com.zalnotix.xuetang.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalnotix.xuetang.core.theme.textHint
import com.zalnotix.xuetang.core.theme.textMain

@Composable
fun AgreementDialog(type: AgreementType, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Stays empty until the asset read finishes, so the text area briefly shows nothing on first
    // composition.
    var content by remember { mutableStateOf("") }
    // Load the agreement text from assets, falling back to an error message
    LaunchedEffect(type) {
        // runCatching turns any exception from opening or reading, such as a missing asset, into
        // the fallback string instead of crashing the composition.
        content = runCatching {
            // The whole asset is read into one string, and use closes the reader even when reading
            // throws.
            context.assets.open(type.asset).bufferedReader().use { it.readText() }
        }.getOrDefault("内容加载失败，请稍后重试")
    }
    // Turning off the platform default width lets the inner Box fill the window, so the backdrop
    // covers the full screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x52000000)).clickableNoRipple(onDismiss),
            contentAlignment = Alignment.Center
        ) {
            // The outer padding gives the card a 24dp margin, and the second padding insets its
            // contents.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .clickableNoRipple { }
                    .padding(horizontal = 20.dp, vertical = 18.dp)
            ) {
                // The title is centred across the full width while the close icon overlaps it at
                // the end, so a long title can run under the icon.
                Box(modifier = Modifier.fillMaxWidth()) {
                    Text(text = "咿呀学堂${type.title}", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
                    Icon(
                        Icons.Filled.Close, contentDescription = "关闭",
                        modifier = Modifier.align(Alignment.CenterEnd).size(22.dp).clickableNoRipple(onDismiss),
                        tint = textHint
                    )
                }
                Text(text = "生效/更新日期：2026年10月21日", color = textHint, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 6.dp))
                // weight(1f, fill = false) lets the text shrink to its own height when short but
                // caps it at the space left by the header and footer, and verticalScroll makes any
                // overflow scrollable.
                Text(text = content, color = textMain, fontSize = 13.sp, lineHeight = 20.sp,
                    modifier = Modifier.padding(top = 12.dp).fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()))
                Text(text = "示例科技", color = textHint, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 12.dp).align(Alignment.CenterHorizontally))
            }
        }
    }
}
