/*
 * Shows an update prompt for a new app version, downloads the APK itself and hands the file to the
 * system package installer. UpdateGate picks the frame: a full-screen blocking page when the
 * update is forced, otherwise a dismissable dialog. Both frames render UpdateContent, which keeps
 * its own download state machine (IDLE, RUNNING, DONE, FAILED) and runs the download in a
 * coroutine started by incrementing a counter. Once the download is done, the install button calls
 * installUpdate, which either opens the unknown-sources settings page or launches the installer
 * with a FileProvider URI.
 */
package com.zalnotix.xuetang.core.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.VersionInfoVo
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.orangeDeep
import com.zalnotix.xuetang.core.theme.pageBg
import com.zalnotix.xuetang.core.theme.textHint
import com.zalnotix.xuetang.core.theme.textMain
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 版本更新关卡。force=true 全屏挡住、不可关；force=false 居中对话框可稍后再说。
 */
@Composable
fun UpdateGate(state: Repository.UpdateState) {
    // Forced mode fills the screen with an opaque page background and gives it an empty click
    // handler, so there is no dismiss path and a tap on the page does nothing.
    if (state.force) {
        UpdateContent(
            state.info,
            force = true,
            modifier = Modifier.fillMaxSize()
                .background(pageBg)
                .clickableNoRipple { },
        )
    } else {
        // usePlatformDefaultWidth = false lets the fixed 330dp width below take effect. Both a tap
        // outside the dialog and the back button call Repository.dismissUpdate.
        Dialog(onDismissRequest = { Repository.dismissUpdate() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            UpdateContent(
                state.info,
                force = false,
                modifier = Modifier.width(330.dp).clip(RoundedCornerShape(20.dp)).background(Color.White),
            )
        }
    }
}

// 自包含下载：用 OkHttp 流式写到 files/Download，再用 FileProvider 自己拉起安装。
@Composable
private fun UpdateContent(vo: VersionInfoVo, force: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    // All of this state is remembered per composition of UpdateContent, so a download's progress
    // and phase last only as long as this prompt stays on screen.
    var phase by remember { mutableStateOf(DownloadPhase.IDLE) }
    var progress by remember { mutableIntStateOf(0) }
    // Acts only as a trigger counter. Each button press increments it, which restarts the keyed
    // LaunchedEffect and cancels any download still running. Its value beyond being non-zero has
    // no meaning.
    var startTick by remember { mutableIntStateOf(0) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // The file name is fixed, so each download overwrites the previous APK in the app's external
    // Downloads directory.
    val apkFile = remember { File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yiya-update.apk") }

    // 下载协程：上一个会被 cancel；只飞最新一个
    LaunchedEffect(startTick) {
        // Skips the effect's first run at composition (startTick 0), so nothing downloads until
        // the user presses the button.
        if (startTick == 0) return@LaunchedEffect
        phase = DownloadPhase.RUNNING; progress = 0; errorMsg = null
        try {
            withContext(Dispatchers.IO) {
                // A new client is built for each attempt with only a 15-second connect timeout.
                // Reads use OkHttp's default timeout.
                val client = OkHttpClient.Builder().connectTimeout(Duration.ofSeconds(15)).build()
                val req = Request.Builder().url(vo.downloadUrl).build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("服务器返回 ${resp.code}")
                    val body = resp.body ?: throw IllegalStateException("空响应")
                    // contentLength is -1 when the server sends no length. In that case the guard
                    // below never updates progress, and the bar stays at 0 until the download
                    // finishes.
                    val total = body.contentLength()
                    apkFile.parentFile?.mkdirs()
                    body.byteStream().use { ins ->
                        FileOutputStream(apkFile).use { out ->
                            val buf = ByteArray(128 * 1024)
                            var done = 0L
                            while (true) {
                                val n = ins.read(buf); if (n == -1) break
                                out.write(buf, 0, n); done += n
                                // Capped at 99 so that 100 only appears once the whole stream has
                                // been written. Example: done 1,000,000 of total 2,000,000 gives
                                // 50. A final chunk that reaches total would give 100, but it is
                                // clamped to 99.
                                if (total > 0) progress = (done * 100 / total).toInt().coerceIn(0, 99)
                            }
                            out.flush()
                        }
                    }
                }
            }
            // Reached only after the file streams are closed, so DONE means the APK on disk is
            // complete.
            progress = 100; phase = DownloadPhase.DONE
        } catch (e: Exception) {
            // Any exception from the attempt lands here, including a non-2xx status or a missing
            // body. The message is kept for display, with a fallback when it is null.
            phase = DownloadPhase.FAILED; errorMsg = e.message ?: "网络异常"
        }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(64.dp).background(Brush.linearGradient(listOf(Color(0xFFFFE9D2), Color(0xFFFFD9B3))), CircleShape), contentAlignment = Alignment.Center) {
                Text("呀", color = orangeDeep, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            Text("发现新版本 v${vo.versionName}", fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.padding(top = 16.dp))
            if (force) Text("当前版本过低，需要更新后才能继续使用", color = textHint, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            if (vo.notes.isNotBlank()) Text(vo.notes, color = textMain.copy(alpha = 0.75f), fontSize = 13.sp, modifier = Modifier.padding(top = 14.dp).fillMaxWidth())

            Spacer(Modifier.height(22.dp))

            // The area below the notes changes with phase. IDLE offers start (and "later" when not
            // forced), RUNNING shows progress, DONE offers install, and FAILED offers a retry that
            // goes through the same counter increment.
            when (phase) {
                DownloadPhase.IDLE -> {
                    // Starting and retrying both just bump startTick. The LaunchedEffect then
                    // resets progress and the error and sets the phase to RUNNING.
                    GradientButton(if (force) "立即更新" else "马上更新") { startTick++ }
                    if (!force) {
                        Text("稍后再说", color = textHint, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 14.dp).clickableNoRipple { Repository.dismissUpdate() }.padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                }
                DownloadPhase.RUNNING -> {
                    // The progress lambda reads the int state on every frame, so the value 0–100
                    // is mapped to the 0–1 fraction the indicator expects.
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)), color = orange, trackColor = Color(0x22E8823A))
                    Text("正在下载 $progress%", color = textHint, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                    if (force) Text("下载完成后请点击下方按钮安装", color = textHint, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                }
                DownloadPhase.DONE -> {
                    Text("下载完成 ✓", color = orangeDeep, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    // The button stays visible after a tap. A user sent to the permission settings
                    // page can come back and tap it again to install.
                    GradientButton("安装新版本") { installUpdate(context, apkFile) }
                }
                DownloadPhase.FAILED -> {
                    Text("下载失败：${errorMsg ?: "网络异常"}", color = Color(0xFFEE3F4D), fontSize = 13.sp)
                    GradientButton("重新下载") { startTick++ }
                }
            }
        }
    }
}

// 直接拉起系统安装器（FileProvider content:// + FLAG_GRANT_READ_URI_PERMISSION）。
// Android 8.0+ 还需要用户开“允许本应用安装未知来源”，未开时先跳到设置页。
private fun installUpdate(context: Context, file: File) {
    // On API 26 and later, installing needs the per-app "install unknown apps" permission. Without
    // it, the user is sent to that settings page for this package, and the method returns without
    // installing.
    if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
        val it = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(it) }
        return
    }
    // The authority must match a FileProvider declared in the manifest. The provider's path config
    // must also cover the external files Downloads directory, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val it = Intent(Intent.ACTION_INSTALL_PACKAGE)
        .setData(uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(it) }
}

// 透明按钮，渐变背景画在内容里
@Composable
private fun GradientButton(text: String, onClick: () -> Unit) {
    // The container colour is transparent and the content padding is zero, so the gradient Box
    // inside fills the whole pill shape and provides the visible colour.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(44.dp).padding(top = 14.dp),
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
        contentPadding = PaddingValues(),
    ) {
        Box(
            Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(orange, orangeDeep)), RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
