/*
 * Handles the broadcast sent when a notification built by WKBaseOpaHandler is dismissed, and
 * reports it as a CLEAN act status. It uses the PushMeta that the handler serialized into the
 * delete intent.
 */
package com.dorvitec.business.func.opa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenreto.e.ActStatus
import com.fenreto.s.PushMeta
import com.dorvitec.business.utils.JsonUtils
import com.dorvitec.business.wwkk

class WKBaseOpaRecordReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.let {
            wwkk.instance.log("WKBaseOpaRecord", "onReceive: ${it.action}")
            if (ReceiverCompanion.getCleanAction() == it.action) {
                // A missing or unparsable extra leaves pushMeta null, and the CLEAN report is
                // still sent with that null.
                var pushMeta: PushMeta? = null
                try {
                    pushMeta = JsonUtils.instance.fromJson(
                        intent.getStringExtra(WKBaseOpaHandler.getPushAnalyzeKey())
                        , PushMeta::class.java
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                wwkk.instance.getOpaManager().reportActStatus(ActStatus.CLEAN, null, pushMeta)
            }
        }
    }

    companion object ReceiverCompanion {
        /**
         * This action string is shared with WKBaseOpaHandler's delete intent. Other actions
         * reaching onReceive are only logged.
         */
        private const val CLEAN_ACTION = "ACTION_WWKK_OPA_NOTIFICATION_CLEAN"
        fun getCleanAction() = CLEAN_ACTION
    }
}
