/*
 * Decides whether tapping an album opens the player or shows the member dialog. It checks
 * membership and the trial count on the loaded profile first, and asks the server for a trial
 * count only when no profile is loaded.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.runtime.MutableState
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.AlbumBriefVo
import com.zalnotix.xuetang.core.network.ApiException

internal class AlbumPlayCheck(
    private val onOpenPlayer: (Long) -> Unit,
    private val album: AlbumBriefVo,
    private val showMemberDialog: MutableState<Boolean>,
) {
    suspend fun execute() {
        val profile = Repository.profile.value
        if (profile?.isMember == true) {
            onOpenPlayer(album.id)
            return
        }

        // A non-member with a loaded profile is decided by the profile's trial count alone,
        // without a network call.
        if (profile != null) {
            if (profile.trialRemaining > 0) {
                onOpenPlayer(album.id)
            } else {
                showMemberDialog.value = true
            }
            return
        }

        // No profile loaded: ask the server for the remaining trial count
        val trialRes = try {
            Repository.trialRemaining()
        } catch (_: ApiException) {
            null
        }

        // Elvis binds tighter than >, so this is (remaining ?: 0) > 0.
        if (trialRes?.remaining ?: 0 > 0) {
            onOpenPlayer(album.id)
        } else {
            showMemberDialog.value = true
        }
    }
}
