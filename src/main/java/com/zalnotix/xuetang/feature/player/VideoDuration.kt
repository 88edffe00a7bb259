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
        retriever.setDataSource(url, emptyMap())
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        retriever.release()
        duration
    } catch (e: Throwable) {
        null
    }
}
