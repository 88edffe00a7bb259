/*
 * Builds the app's navigation host around one remembered controller; each screen gets callback
 * lambdas that call the controller, so screens only request navigation and never hold the
 * controller. Route strings come from Routes, and the player route carries a Long album id.
 */
package com.zalnotix.xuetang.core.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zalnotix.xuetang.feature.home.HomeScreen
import com.zalnotix.xuetang.feature.login.LoginScreen
import com.zalnotix.xuetang.feature.player.PlayerScreen
import com.zalnotix.xuetang.feature.profile.ProfileScreen

// 根导航图：开屏后落到首页，播放/我的从首页 push，登录页可从播放页和我的页打开

@Composable
fun AppNav() {
    val controller = rememberNavController()
    NavHost(
        navController = controller,
        // 从开屏页启动，结束后跳转首页（开屏页不留在回退栈）
        startDestination = Routes.SPLASH,
    ) {
        composable(Routes.SPLASH) {
            // 开屏结束后跳首页，SPLASH 不留在回退栈
            SplashRoute(onFinished = {
                controller.navigate(Routes.HOME) { popUpTo(Routes.SPLASH) { inclusive = true } }
            })
        }

        composable(Routes.HOME) {
            HomeScreen(
                onOpenProfile = { controller.navigate(Routes.PROFILE) },
                onOpenPlayer = { id -> controller.navigate(Routes.player(id)) },
            )
        }

        // albumId is declared LongType so the segment built by Routes.player, e.g. player/42, is
        // parsed back to 42L; a null arguments bundle falls back to 1L.
        composable(
            route = Routes.PLAYER,
            arguments = listOf(navArgument("albumId") { type = NavType.LongType }),
        ) { entry ->
            val albumId = entry.arguments?.getLong("albumId") ?: 1L
            // Profile is opened with launchSingleTop here, so if profile is already on top it is
            // reused rather than stacked again.
            PlayerScreen(
                albumId = albumId,
                onBack = { controller.popBackStack() },
                onOpenProfile = { controller.navigate(Routes.PROFILE) { launchSingleTop = true } },
                onOpenLogin = { controller.navigate(Routes.LOGIN) },
            )
        }

        composable(Routes.PROFILE) {
            ProfileScreen(
                onBack = { controller.popBackStack() },
                onLogin = { controller.navigate(Routes.LOGIN) },
                onOpenAlbum = { id -> controller.navigate(Routes.player(id)) },
            )
        }

        // Login closes by popping itself, returning to whichever screen pushed it.
        composable(Routes.LOGIN) {
            LoginScreen(onBack = { controller.popBackStack() })
        }
    }
}
