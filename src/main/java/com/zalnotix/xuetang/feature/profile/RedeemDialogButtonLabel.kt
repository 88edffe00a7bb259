/*
 * Draws the redeem button's label in the code dialog: bold white text centred on a pill-shaped
 * fill. The fill depends on whether the entered code has any non-blank text, and reading
 * code.value recomposes the label whenever that text changes.
 */
package com.zalnotix.xuetang.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.orangeDeep

/**
 * 兑换码弹窗里的兑换按钮内容。
 */
@Composable
internal fun RowScope.RedeemDialogButtonLabel(code: MutableState<String>) {
    // Blank or whitespace-only input such as "  " gives the grey fill, while any visible character
    // switches to the orange gradient.
    val brush = if (code.value.isNotBlank()) {
        Brush.horizontalGradient(listOf(orange, orangeDeep))
    } else {
        // Both stops share one colour, so this gradient paints a solid grey.
        Brush.linearGradient(listOf(Color(0xFFE4DCCF), Color(0xFFE4DCCF)))
    }
    // RoundedCornerShape(50) rounds each corner by half the box's shorter side, giving fully round
    // ends.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush, RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) {
        Text("兑换", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
