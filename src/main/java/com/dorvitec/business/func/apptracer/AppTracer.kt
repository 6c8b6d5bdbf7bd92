package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import java.lang.ref.WeakReference

/** App and page sessions: ids, page starts and ends, foreground/background, and its listeners. */
interface AppTracer {
    val appSessionId: String
    val pageSessionId: String
    val isCurrentPageEmpty: Boolean

    fun init(application: Application)
    fun refreshPageSessionId()
    fun onPageStart(pageName: String, defaultPageType: PageType)
    fun onPageEnd(pageName: String, recordActivityName: Boolean, pageType: PageType, extraParams: Map<String, Any?>?)
    fun onAppEnterForeground(enterActivityName: String, realEnterActivity: WeakReference<Activity?>)
    fun onAppEnterBackground(lastActivityName: String, realLastActivity: WeakReference<Activity?>)
    fun addListener(listener: AppStateListener)

    fun addStateListener(listener: AppStateListener) = addListener(listener)

    /** The user the sessions belong to. */
    fun getUserId(): String = com.dorvitec.business.wwkk.getUserID()
}
