/*
 * Handles the broadcast for a dismissed notification, acting only on the "notification_cancelled"
 * action. When a "from_push" JSON extra is present, it is parsed into PushMeta and reported as a
 * CLEAN status through wwkk.pushTracker(). In every case it also sends a "notification_click" path
 * event with action "clear", where missing title, body, batch_id or source extras are sent as
 * empty strings.
 */
package com.daltedex.literature.officialpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.daltedex.library.analytics.EventReporter
import com.google.gson.Gson
import com.fenreto.s.PushMeta
import com.fenreto.e.ActStatus
import com.dorvitec.business.wwkk

class NotificationCancelledReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if ("notification_cancelled" == intent.action) {
            val fromPush = intent.getStringExtra("from_push")
            if (!TextUtils.isEmpty(fromPush)) {
                // Any parse or report exception is swallowed so that the path event below is still
                // sent.
                try {
                    var gson = Gson()
                    var pushMeta = gson.fromJson(fromPush, PushMeta::class.java)
                    wwkk.pushTracker().report(ActStatus.CLEAN, null, pushMeta)
                } catch (e: Exception) {
                }
            }
            val title = intent.getStringExtra("title") ?: ""
            val body = intent.getStringExtra("body") ?: ""
            val batchId = intent.getStringExtra("batch_id") ?: ""
            val source = intent.getStringExtra("source") ?: ""
            EventReporter.reportPath(
                "notification_click", mapOf(
                    "source" to source, "batch_id" to batchId,
                    "title" to title, "body" to body, "action" to "clear"
                )
            )
        }
    }
}
