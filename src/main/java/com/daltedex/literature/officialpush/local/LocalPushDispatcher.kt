/*
 * Records a screen event by logging the current time and the source label to LocalPushStats, then
 * refreshes the ongoing notification.
 */
package com.daltedex.literature.officialpush.local

import android.content.Context
import com.daltedex.literaturemodule.push.ongoing.OngoingNotificationManager

object LocalPushDispatcher {
    fun recordScreenEvent(context: Context, source: String) {
        LocalPushStats.INSTANCE.logDuration(System.currentTimeMillis())
        LocalPushStats.INSTANCE.logMessage(source)
        OngoingNotificationManager.refreshNotification()
    }

}
