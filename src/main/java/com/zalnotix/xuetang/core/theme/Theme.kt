/*
 * Sets up the app's brand colours, named colour roles, a rounded title font and the Material 3
 * theme that joins them. Brand colours feed the role tokens, and the tokens feed a light colour
 * scheme. The theme wrapper applies that scheme together with a typography where titles use the
 * rounded font and body text keeps the default family. Screens must sit inside the wrapper to read
 * these values through MaterialTheme.
 */
package com.zalnotix.xuetang.core.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zalnotix.xuetang.R

// ========= 品牌色 =========
val orange = Color(0xFFE8823A)      // 暖橙 主
val orangeDeep = Color(0xFFD06A28)  // 橙 深（按压）
val blue = Color(0xFF4DA8DA)        // 蓝 次
val BlueDeep = Color(0xFF3B8BBE)
val Cream = Color(0xFFF5EAD7)       // 奶油背景
val cocoa = Color(0xFF4A2C1A)       // 可可 文字
val CocoaLight = Color(0xFF7A5C44)
val Blush = Color(0xFFF0918F)
val cardBg = Color(0xFFFFFCF5)
val CoverPlaceholder = Color(0xFFEFE4CE)
/**
 * The alpha byte B2 (178 of 255) makes this the cocoa text colour at roughly 70 percent opacity.
 */
val BadgeBg = Color(0xB24A2C1A)     // 半透可可色
// ---- 主题 token ----
val pageBg = Cream
/**
 * These tokens are aliases of the brand colours, so screens can name a role rather than a shade,
 * and editing a brand value changes every alias that points to it.
 */
val textMain = cocoa
val TextSub = CocoaLight
val textHint = Color(0xFF9C8672)
val OrangePressed = orangeDeep
val orangeLight = Color(0xFFF8E3CE)
val SplitLine = Color(0xFFE8DCC6)

// ========= 圆体（可爱卡通装饰字）=========
val KuaLeFamily = FontFamily(Font(R.font.zcool_kuaile, FontWeight.Normal))

// 标题（titleLarge / titleMedium）用圆体；正文仍用系统默认字体。
private val AppTypography = Typography().let { t ->
    t.copy(
        titleLarge = t.titleLarge.copy(
            fontSize = 22.sp, fontWeight = FontWeight.Normal,
            fontFamily = KuaLeFamily,
        ),
        titleMedium = t.titleMedium.copy(
            fontSize = 18.sp, fontWeight = FontWeight.Normal,
            fontFamily = KuaLeFamily,
        ),
        // 正文用系统默认字体，只调字号和行距
        bodyMedium = t.bodyMedium.copy(fontSize = 14.sp, lineHeight = 21.sp),
        bodySmall = t.bodySmall.copy(fontSize = 12.sp, lineHeight = 18.sp),
        labelSmall = t.labelSmall.copy(fontSize = 10.sp),
    )
}

/**
 * Only a light scheme is built; any slot not set here keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = orange,
    onPrimary = Color.White,
    primaryContainer = orangeLight,
    secondary = blue,
    background = pageBg,
    onBackground = textMain,
    surface = cardBg,
    onSurface = textMain,
    surfaceVariant = CoverPlaceholder,
    onSurfaceVariant = TextSub,
    error = Color(0xFFD9534F),
    outline = textHint,
)

/**
 * Wraps content in MaterialTheme with LightColors and AppTypography, so every composable inside it
 * gets these colours and text styles.
 */
@Composable
fun YiyaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        content = content,
    )
}
