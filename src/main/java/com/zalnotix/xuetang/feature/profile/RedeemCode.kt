/*
 * Redeems a code through the repository: on success it toasts and closes the dialog; on
 * ApiException it toasts the message and leaves the dialog open.
 */
package com.zalnotix.xuetang.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.ui.toast

internal suspend fun redeemCode(code: String, context: Context, showRedeemDialog: MutableState<Boolean>) {
    // Exceptions of other types propagate to the caller.
    try {
        Repository.redeem(code)
        toast(context, "兑换成功，已开通会员")
        showRedeemDialog.value = false
    } catch (e: ApiException) {
        toast(context, e.message)
    }
}
