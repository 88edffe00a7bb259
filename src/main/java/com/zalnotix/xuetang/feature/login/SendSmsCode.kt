/*
 * Requests an SMS code for the current phone value and passes what the repository returns to
 * startCountdown.
 */
package com.zalnotix.xuetang.feature.login

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.ui.toast
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendSmsCode(
    context: Context,
    phone: MutableState<String>,
    countdownScope: CoroutineScope,
    countdown: MutableIntState,
) {
    try {
        val s = Repository.smsCode(phone.value)
        startCountdown(countdownScope, context, countdown, s)
    } catch (e: ApiException) {
        // Only ApiException is handled here: its message is toasted and no countdown starts, while
        // any other exception reaches the caller.
        context.toast(e.message)
    }
}
