/*
 * Toggles a video's favorite state through the repository, stores the returned state in the
 * Compose flag, and picks the toast text from that new value.
 */
package com.zalnotix.xuetang.feature.player

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.network.VideoVo
import com.zalnotix.xuetang.core.ui.toast

private suspend fun handleFavoriteToggle(
    video: VideoVo,
    context: Context,
    isFavorite: MutableState<Boolean>
) {
    try {
        val next = Repository.toggleFavorite(video.id)
        isFavorite.value = next
        context.toast(if (isFavorite.value) "收藏成功" else "已取消收藏")
    } catch (e: ApiException) {
        context.toast(e.message)
    }
}
