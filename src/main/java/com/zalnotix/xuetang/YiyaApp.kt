/*
 * Stores the Application itself in Session.appContext at process start, before any activity is
 * created.
 */
package com.zalnotix.xuetang

import android.app.Application
import com.zalnotix.xuetang.core.network.Session

/** 学堂 Application: 启动时把应用 Context 交给 Session */
class YiyaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.appContext = this
    }
}
