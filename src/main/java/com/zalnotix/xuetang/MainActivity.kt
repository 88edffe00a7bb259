/*
 * Launch activity that installs the splash screen, draws content edge to edge, hides the status
 * and navigation bars, and then sets XueTangApp as the Compose content.
 */
package com.zalnotix.xuetang

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 学堂启动 Activity.
 * 启屏 installSplashScreen 在 super.onCreate 之前调用.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Content draws behind the system bars, so the composable tree must handle insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 隐藏系统栏（状态栏 + 底部导航栏），滑动时临时显示
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        // Hidden bars come back briefly after a swipe from the screen edge, then hide again.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        setContent { XueTangApp() }
    }
}
