/*
 * UI helpers: a short toast on any Context, a Compose click modifier without press feedback, and a
 * start inset taken from the display cutout. They share no state.
 */
package com.zalnotix.xuetang.core.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

// Clickable without a ripple or other press indication.
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // Remembered per use site, so the same interaction source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    clickable(interactionSource = interactionSource, indication = null) {
        onClick()
    }
}

// Left display cutout padding, capped at the given padding.
@Composable
fun cameraStartPadding(padding: Dp = 32.dp): Dp {
    val density = LocalDensity.current
    // The direction is fixed to Ltr, so the physical left cutout is read even in right-to-left
    // layouts; a 48dp cutout gives 32dp by default, and no cutout gives 0dp.
    return WindowInsets.displayCutout
        .asPaddingValues(density)
        .calculateLeftPadding(LayoutDirection.Ltr)
        .coerceAtMost(padding)
}

@JvmName("toastNullable")
fun toast(context: Context, message: String?) = context.toast(message.orEmpty())
