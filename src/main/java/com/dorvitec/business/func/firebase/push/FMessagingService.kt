/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message is first offered to the Opa
 * channel, then to an optional interceptor from the notification hub. Otherwise NotificationHelper
 * turns it into a system notification. Refreshed tokens are stored in SettingsStore and, when the
 * remote init config enables Opa, also bound with OpaHelper.
 */
package com.dorvitec.business.func.firebase.push

import com.cloud.push.OpaHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenreto.e.BindType
import com.fenreto.e.Channel
import com.dorvitec.business.wwkk
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.utils.SettingsStore

class FMessagingService : FirebaseMessagingService() {

    private fun tryHandleCustomMessage(message: RemoteMessage?): Boolean {
        val initConfig = wwkk.remoteConfig.initConfig
        // A null initConfig is treated as disabled, so the message falls through to the
        // normal handling in onMessageReceived.
        if(initConfig == null || !initConfig.isOpaEnabled){
            return false
        }

        if (message != null) {
            val data = message.data ?: return false
            val tppf = data["tppf"]
            val msgs = data["msgs"]

            // Only a data payload whose tppf value is exactly c and that also carries msgs is
            // consumed here. For example, tppf=c with msgs present returns true, and
            // onMessageReceived then skips its own handling.
            if ("c" == tppf && msgs != null) {
                OpaHelper.handleRawMessage(msgs)
                return true
            }
        }

        return false
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        wwkk.log("FMessagingService", "onMessageReceived: " + remoteMessage.data)
        if (tryHandleCustomMessage(remoteMessage)) {
            wwkk.log("Opa", "handle firebase message.")
            return
        }

        try {
            val interceptor = wwkk.notificationHub.handler
            // An interceptor that returns true has taken the message itself. It is counted as
            // shown in the foreground, and no notification is built.
            if (interceptor != null && interceptor.interceptMessage(remoteMessage)) {
                wwkk.analytics.logCount(AnalyticsEvents.firebaseNotificationShowForeground, 1)
            } else {
                NotificationHelper.showNotification(
                    wwkk.app.applicationContext,
                    remoteMessage
                )
            }
        } catch (e: Exception) {
            // Crashlytics reporting is itself guarded, so a failure there cannot escape the
            // callback.
            try {
                FirebaseCrashlytics.getInstance().recordException(e)
            } catch (ignore: Exception) {
            }
            e.printStackTrace()
        }
    }

    override fun onNewToken(newToken: String) {
        wwkk.log("FMessagingService#onNewToken: " + newToken)
        // The stored token is read before it is overwritten below, so the flag records whether the
        // refresh delivered the same token. The default string null makes a first token compare
        // unequal.
        val oldToken =
            SettingsStore.getInstance().getString(NotificationHelper.tokenKey, "null")
        wwkk.analytics.logFlag(
            AnalyticsEvents.firebaseRefreshTokenCallback,
            oldToken == newToken
        )
        SettingsStore.getInstance().setString(NotificationHelper.tokenKey, newToken)

        val config = wwkk.remoteConfig.initConfig
        if (config != null && config.isOpaEnabled) {
            OpaHelper.bindToken(Channel.FCM, newToken, null, BindType.UPDATE)
        }

    }
}
