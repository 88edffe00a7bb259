/*
 * Asks the repository for an SMS code for the phone value read at call time, then hands the result
 * to startCountdown.
 */
package com.zalnotix.xuetang.feature.login

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.ui.toast
import kotlinx.coroutines.CoroutineScope

internal suspend fun resendSmsCode(
    context: Context,
    phone: MutableState<String>,
    countdownScope: CoroutineScope,
    countdown: MutableIntState,
) {
    try {
        val s = Repository.smsCode(phone.value)
        startCountdown(countdownScope, context, countdown, s)
    } catch (e: ApiException) {
        // On ApiException the message is toasted and startCountdown is skipped; other exception
        // types propagate out of this function.
        context.toast(e.message)
    }
}
