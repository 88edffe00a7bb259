/*
 * Toggles each selected favorite in the repository, then clears the selection, leaves edit mode,
 * closes the delete dialog, calls reloadFavorites with the albums state and shows a toast.
 */
package com.zalnotix.xuetang.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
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
    // A failure on one item is ignored so the remaining ones are still processed
    for (id in selected.value) {
        runCatching { Repository.toggleFavorite(id) }
    }
    // The reset comes only after the loop, because the loop iterates over this set.
    selected.value = emptySet()
    editMode.value = false
    showDeleteDialog.value = false
    reloadFavorites(scope, albums)
    toast(context, "已取消收藏")
}
