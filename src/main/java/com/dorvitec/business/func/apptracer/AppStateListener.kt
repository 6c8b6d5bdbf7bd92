package com.dorvitec.business.func.apptracer

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Told when the app comes to the foreground (a screen enters) and goes to the background (the
 * last screen leaves). Implement either the app-level or the activity-level pair.
 */
interface AppStateListener {
    @Suppress("UNCHECKED_CAST")
    fun onAppEnterForeground(enterActivityName: String, realEnterActivity: WeakReference<Activity?>) =
        onActivityEnter(enterActivityName, realEnterActivity as WeakReference<Activity>)

    @Suppress("UNCHECKED_CAST")
    fun onAppEnterBackground(lastActivityName: String, realLastActivity: WeakReference<Activity?>) {
        onActivityLeave(lastActivityName, realLastActivity as WeakReference<Activity>)
        onActivityExit(lastActivityName, realLastActivity as WeakReference<Activity>)
    }

    fun onActivityEnter(enterActivityName: String, realEnterActivity: WeakReference<Activity>) {}

    fun onActivityLeave(lastActivityName: String, realLastActivity: WeakReference<Activity>) {}

    fun onActivityExit(lastActivityName: String, realLastActivity: WeakReference<Activity>) {}
}
