/*
 * Logs out through the repository, then closes the logout dialog and shows a toast; if logout
 * throws, both steps are skipped.
 */
package com.zalnotix.xuetang.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.ui.toast

internal suspend fun logoutFromProfile(context: Context, showLogoutDialog: MutableState<Boolean>) {
    Repository.logout()
    showLogoutDialog.value = false
    toast(context, "已退出登录")
}
