package com.dorvitec.business.func.firebase.push

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's hook into FCM display: it may take a message over (no system notification), change
 * the launch intent of a notification, and see the data of each one shown.
 */
interface NotificationInterceptor {
    /** True when the app handled [message] itself, so no notification is shown. */
    fun interceptMessage(message: RemoteMessage): Boolean

    /** The intent the notification opens; return [intent] to keep it. */
    fun interceptIntent(intent: Intent): Intent?

    /** Called with the data of each notification shown. */
    fun interceptData(data: Map<String, String>)
}
