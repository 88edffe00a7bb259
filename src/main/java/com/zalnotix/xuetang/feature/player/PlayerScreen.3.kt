/*
 * Draws a seek bar as a dim full-width track, an orange fill and a white thumb, all placed by one
 * displayed fraction. That fraction comes from the drag value during a drag, from a pending tap
 * position until playback catches up, and otherwise from the clamped incoming progress. Tap and
 * drag x positions become fractions of the measured width. A drag calls onSeekStart, then onSeek
 * on each move, then onSeekEnd. A tap calls only onSeek and then onSeekEnd.
 */
package com.zalnotix.xuetang.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zalnotix.xuetang.core.theme.orange
import kotlin.math.abs

// A thin progress track with a thumb that reports seek positions while the user taps or drags.
@Composable
private fun CustomSeekBar(
    progress: Float,
    enabled: Boolean,
    onSeekStart: () -> Unit,
    onSeek: (Float) -> Unit,
    onSeekEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts at 1 so valueAt never divides by zero before the first measurement; onSizeChanged
    // then stores the pixel width.
    var width by remember { mutableIntStateOf(1) }
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }
    // Tapped position shown until the reported progress catches up with it.
    var pendingProgress by remember { mutableStateOf<Float?>(null) }
    val displayed = when {
        dragging -> dragValue
        pendingProgress != null -> {
            // With a pending 0.50 and a reported 0.49, the gap is under 0.02, so pending is
            // cleared and this pass already shows 0.49.
            if (abs(progress - pendingProgress!!) < 0.02f) pendingProgress = null
            pendingProgress ?: progress.coerceIn(0f, 1f)
        }
        else -> progress.coerceIn(0f, 1f)
    }
    val thumbSize = 7.dp
    fun valueAt(x: Float): Float {
        // With a width of 400 px, x = 100 gives 0.25; x = -20 clamps to 0 and x = 500 clamps to 1.
        return (x / width.coerceAtLeast(1)).coerceIn(0f, 1f)
    }
    Box(
        modifier = modifier
            .height(26.dp)
            .onSizeChanged { width = it.width.coerceAtLeast(1) }
            .pointerInput(enabled) {
                detectTapGestures {
                    if (enabled) {
                        // Holds the thumb at the tapped point so it doesn't jump back while
                        // progress still reports the old position.
                        pendingProgress = valueAt(it.x)
                        onSeek(valueAt(it.x))
                        onSeekEnd()
                    }
                }
            }
            .pointerInput(enabled) {
                detectHorizontalDragGestures(
                    onDragStart = {
                        if (enabled) {
                            dragging = true
                            // Drops any earlier tap target so that only dragValue drives the
                            // display during the drag.
                            pendingProgress = null
                            dragValue = valueAt(it.x)
                            onSeekStart()
                            onSeek(dragValue)
                        }
                    },
                    onHorizontalDrag = { change, _ ->
                        if (enabled) {
                            // Consuming the change keeps ancestor gesture handlers from acting on
                            // the same movement.
                            change.consume()
                            dragValue = valueAt(change.position.x)
                            onSeek(dragValue)
                        }
                    },
                    onDragEnd = {
                        if (enabled && dragging) {
                            dragging = false
                            onSeekEnd()
                        }
                    },
                    onDragCancel = {
                        dragging = false
                    }
                )
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier.fillMaxWidth().height(4.dp).clip(CircleShape)
                .background(Color(0x55ffffff))
        )
        Box(
            Modifier.fillMaxWidth(displayed).height(4.dp).clip(CircleShape)
                .background(orange)
        )
        val thumbPx = with(LocalDensity.current) { thumbSize.toPx() }
        // Subtracting half the 14 dp thumb centres it on the fill's end: at width 400 px, progress
        // 0.5 and density 2, the offset is 200 - 14 = 186.
        val thumbX = (width * displayed).toInt() - thumbPx.toInt()
        Box(
            Modifier
                .offset { IntOffset(thumbX, 0) }
                .size(14.dp)
                .shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape)
        )
    }
}
