/*
 * Reads a video's duration in milliseconds from its metadata, returning null when the key is
 * absent, not numeric, or anything throws.
 */
package com.zalnotix.xuetang.feature.player

import android.media.MediaMetadataRetriever
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.readVideoDuration(url: String): Long? {
    return try {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(url, emptyMap())
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            retriever.release()
        }
    } catch (e: Throwable) {
        null
    }
}
