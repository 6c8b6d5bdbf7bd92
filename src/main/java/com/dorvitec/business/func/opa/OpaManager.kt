package com.dorvitec.business.func.opa

import android.content.Intent
import com.fenreto.e.ActStatus
import com.fenreto.e.EdStatus
import com.fenreto.s.PushMeta

/**
 * The official (OPA) push service as the app sees it: init, the app's click listener and message
 * receiver, the default click handling, and the show/click records.
 */
interface OpaManager {

    /** The app's handling of a push click; null (or not handled) leaves the default handling. */
    interface NotificationClickListener {
        fun handlePush(pushMeta: PushMeta, schema: Any): ActStatus.Info?

        fun onNotificationClick(pushMeta: PushMeta, schema: Any): ActStatus.Info? = handlePush(pushMeta, schema)
    }

    /** Lets the app take a received push over; true means the app shows it itself. */
    interface OpaMessageReceiver {
        fun accepts(pushMeta: PushMeta, schema: Any): Boolean

        fun onMessage(pushMeta: PushMeta, schema: Any): Boolean = accepts(pushMeta, schema)
    }

    /** Gives the push SDK its config before start. */
    interface OpaConfigProvider {
        fun getConfig(): Map<String, Int>
    }

    fun init()
    fun isEnabled(): Boolean
    fun setEnabled(enabled: Boolean)
    fun getUserId(): String
    fun handleIntent(intent: Intent)

    /** The default click handling: runs the push's action, returns what the click record says. */
    fun handleClick(pushMeta: PushMeta, schema: Any): ActStatus.Info?
    fun setNotificationClickListener(notificationClickListener: NotificationClickListener)
    fun setOpaMessageReceiver(opaMessageReceiver: OpaMessageReceiver)
    fun reportEdStatus(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?)
    fun reportActStatus(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?)

    fun addClickListener(listener: NotificationClickListener) = setNotificationClickListener(listener)
    fun addMessageReceiver(receiver: OpaMessageReceiver) = setOpaMessageReceiver(receiver)
    fun handlePush(pushMeta: PushMeta, schema: Any): ActStatus.Info? = handleClick(pushMeta, schema)
    fun reportStatus(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?) = reportActStatus(status, info, meta)
}
