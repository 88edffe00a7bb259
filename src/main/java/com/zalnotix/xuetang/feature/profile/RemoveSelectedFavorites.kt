/*
 * Toggles each selected favorite in the repository, then clears the selection, leaves edit mode,
 * closes the delete dialog, calls reloadFavorites with the albums state and shows a toast: the
 * last failure's message, or the success text when every item was removed.
 */
package com.zalnotix.xuetang.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.network.FavoriteVideoVo
import com.zalnotix.xuetang.core.ui.toast
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeSelectedFavorites(
    context: Context,
    selected: MutableState<Set<Long>>,
    editMode: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    albums: MutableState<List<FavoriteVideoVo>>
) {
    // A failure on one item does not stop the remaining ones
    var failure: ApiException? = null
    for (id in selected.value) {
        try { Repository.toggleFavorite(id) } catch (e: ApiException) { failure = e }
    }
    // The reset comes only after the loop, because the loop iterates over this set.
    selected.value = emptySet()
    editMode.value = false
    showDeleteDialog.value = false
    reloadFavorites(scope, albums)
    toast(context, failure?.message ?: "已取消收藏")
}
