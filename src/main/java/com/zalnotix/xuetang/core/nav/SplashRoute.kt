/*
 * The in-app splash: the app's name in the title font on the page colour for a short moment, then
 * onFinished.
 */
package com.zalnotix.xuetang.core.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.zalnotix.xuetang.core.theme.KuaLeFamily
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.pageBg
import kotlinx.coroutines.delay

@Composable
fun SplashRoute(onFinished: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(800)
        onFinished()
    }
    Box(Modifier.fillMaxSize().background(pageBg), contentAlignment = Alignment.Center) {
        Text("学堂", color = orange, fontSize = 40.sp, fontFamily = KuaLeFamily)
    }
}
