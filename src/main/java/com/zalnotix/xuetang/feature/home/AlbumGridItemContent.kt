/*
 * Renders one album cell of a lazy grid. It looks up the album by index and shows it as an
 * AlbumCard with cover width coverW and height coverH. Tapping the card runs the membership check,
 * which opens the player or raises the member dialog.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zalnotix.xuetang.core.network.AlbumBriefVo
import com.zalnotix.xuetang.core.ui.AlbumCard
import kotlinx.coroutines.CoroutineScope

class AlbumGridItemContent(
    private val items: List<AlbumBriefVo>,
    private val coverW: Dp,
    private val coverH: Dp,
    private val coroutineScope: CoroutineScope,
    private val onOpenPlayer: (Long) -> Unit,
    private val showMemberDialog: MutableState<Boolean>,
) {
    @Composable
    fun Content(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, otherwise this throws.
        val album = items[i]
        AlbumCard(
            name = album.name,
            count = album.episodeCount,
            modifier = Modifier.width(coverW),
            height = coverH,
            coverUrl = album.coverUrl,
            onClick = remember(coroutineScope, onOpenPlayer, album) {
                AlbumClickAction(
                    coroutineScope,
                    onOpenPlayer,
                    album,
                    showMemberDialog
                )
            }
        )
    }
}
