/*
 * Pairs each course language with an accent colour and a deeper shade of it.
 */
package com.zalnotix.xuetang.core.theme

import androidx.compose.ui.graphics.Color

/** 按课程语言切换的主题色板（英语蓝 / 中文橙）。*/
enum class LangTheme(val accent: Color, val accentDeep: Color) {
    ENGLISH(blue, BlueDeep),
    CHINESE(orange, orangeDeep),
}
