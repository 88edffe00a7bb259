/*
 * Click handler that runs the suspending album access check inside a coroutine, since the click
 * callback itself cannot suspend.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.network.AlbumBriefVo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AlbumClickAction(
    private val coroutineScope: CoroutineScope,
    private val onOpenPlayer: (Long) -> Unit,
    private val album: AlbumBriefVo,
    private val showMemberDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // A new check is built on each tap.
            AlbumPlayCheck(onOpenPlayer, album, showMemberDialog).execute()
        }
    }
}
