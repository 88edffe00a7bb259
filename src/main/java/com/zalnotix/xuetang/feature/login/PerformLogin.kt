/*
 * Logs in with the current phone and code values, toasting success and calling onBack, or toasting
 * the ApiException message.
 */
package com.zalnotix.xuetang.feature.login

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.ui.toast

internal suspend fun performLogin(
    context: Context,
    onBack: () -> Unit,
    phone: MutableState<String>,
    code: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        Repository.login(phone.value, code.value)
        context.toast("登录成功")
        onBack()
    } catch (e: ApiException) {
        context.toast(e.message)
    } finally {
        // Runs after success, ApiException or any other exception, so submitting is cleared on
        // every path out.
        submitting.value = false
    }
}
