/*
 * The app's root composable: the theme around the navigation graph, with the update gate drawn
 * over it whenever Repository holds an update. Start-up restores a saved session and checks for
 * an update.
 */
package com.zalnotix.xuetang

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.nav.AppNav
import com.zalnotix.xuetang.core.theme.YiyaTheme
import com.zalnotix.xuetang.core.ui.UpdateGate

@Composable
fun XueTangApp() {
    YiyaTheme {
        AppNav()
        val update by Repository.updateState.collectAsState()
        update?.let { UpdateGate(it) }
    }
    LaunchedEffect(Unit) {
        Repository.restoreUserIfNeeded()
        Repository.checkUpdate()
    }
}
