/*
 * Ensures the notification channel used by the app exists before its id is handed out.
 * getChannelId runs createChannel on every call. Below API 26 nothing is created, and the id is
 * still returned.
 */
package com.dorvitec.business.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.dorvitec.business.wwkk

object NotificationChannelHelper {
    @JvmField
    val instance: NotificationChannelHelper = this

    @JvmStatic
    fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager: NotificationManager = wwkk.instance.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = manager.getNotificationChannel(channelId)
            // The channel is created again when it is missing, when its name differs from
            // channelName, or when it carries any description.
            if (channel == null || channelName != channel.name.toString() || channel.description != null) {
                manager.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
    }

    const val channelId = "Default"
    private const val channelName = "Default"

    fun getChannelId(): String {
        createChannel()
        return channelId
    }
}
