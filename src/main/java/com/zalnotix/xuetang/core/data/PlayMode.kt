/*
 * Two playback modes: repeat the whole list or repeat one episode.
 */
package com.zalnotix.xuetang.core.data

/**
 * 播放模式 —— 列表循环 / 单集循环.
 * label 为切换后的提示文案.
 */
enum class PlayMode(val label: String) {
    LIST_LOOP("已切换为列表循环"),
    SINGLE_LOOP("已切换为单集循环"),
}
