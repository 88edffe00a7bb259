/*
 * Holds route strings; PLAYER is the pattern registered in the graph, player() fills it.
 */
package com.zalnotix.xuetang.core.nav

object Routes {
    // 开屏页：启动点，结束后跳首页
    const val SPLASH = "splash"
    const val HOME = "home"
    const val PLAYER = "player/{albumId}"
    const val PROFILE = "profile"
    const val LOGIN = "login"

    // 播放页接收专辑 id
    fun player(albumId: Long) = "player/$albumId"
}
