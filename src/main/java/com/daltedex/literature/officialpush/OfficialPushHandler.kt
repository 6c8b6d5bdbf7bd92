/*
 * Routes taps on official push notifications. register adds a message filter and this object as
 * the click listener. handlePush and handleNotificationIntent then decide per message whether to
 * open the startup screen, follow the action URL, or hand the message back to the push manager.
 * Both paths check the LAGREE_AGREEMENT preference first; while it is false, they clear the
 * activity stack and launch TPDStartupActivity as a new task instead of following the push. Each
 * click handled here goes through reportClick, which records a CLICK status and tracks the batch
 * id.
 */
package com.daltedex.literature.officialpush

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.PrefsManager
import com.daltedex.literature.startup.TPDStartupActivity
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.utils.RomChecker
import com.fenreto.s.PushMeta
import com.fenreto.d.A.RecommendAndroidPushSchemaV1
import com.fenreto.e.ActStatus
import com.dorvitec.business.func.opa.OpaManager
import com.dorvitec.business.func.opa.WKBaseOpaHandler
import com.dorvitec.business.utils.JsonUtils
import com.dorvitec.business.wwkk

object OfficialPushHandler : OpaManager.NotificationClickListener {

    /**
     * Call this during setup so the push manager forwards notification clicks to handlePush.
     */
    fun register() {
        val filter = DefaultPushFilter()
        wwkk.opaManager().addMessageReceiver(filter)
        wwkk.opaManager().addClickListener(OfficialPushHandler)
    }

    /**
     * Only RecommendAndroidPushSchemaV1 is handled here, and it returns PLACEHOLDER when the
     * agreement is not accepted or when an actionUrl is present. Every other case, including a
     * null actionUrl, falls through to the manager's own handlePush at the end.
     */
    override fun handlePush(pushMeta: PushMeta, schema: Any): ActStatus.Info? {
        if (schema is RecommendAndroidPushSchemaV1) {
            if (!PreferenceStore.getBoolean("LAGREE_AGREEMENT", false)) {
                // 跳转到开屏页
                ActivityStack.getInstance().finishAll()
                val context = AppMaster.getInstance().context
                val intent = Intent(context, TPDStartupActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val provider = AppMaster.getInstance().app
                val providerContext: Context = provider
                startActivity(providerContext, intent)
                reportClick(null, pushMeta)
                return ActStatus.Info.PLACEHOLDER
            }
            val action = schema.data.action
            // The return inside apply leaves handlePush only when actionUrl is non-null; a null
            // URL skips the block and falls through to the manager.
            action.actionUrl?.apply {
                NotificationHandler().dispatchPushUrl(this, pushMeta)
                reportClick(ActStatus.Info.PLACEHOLDER, pushMeta)
                return ActStatus.Info.PLACEHOLDER
            }
        }
        return wwkk.opaManager().handlePush(pushMeta, schema)
    }

    private fun reportClick(info: ActStatus.Info?, pushMessageMeta: PushMeta) {
        // The click status goes to the push manager first, then the batch id goes to the tracker.
        wwkk.opaManager().reportStatus(ActStatus.CLICK, info, pushMessageMeta)
        wwkk.tracker()
                .trackBatch(pushMessageMeta.getBatchId())
    }

    // When the ROM check matches on API 28, a failed launch is logged instead of thrown
    private fun startActivity(context: Context, intent: Intent) {
        // Build.VERSION_CODES.P is API 28. On any other device or API level, a launch exception
        // propagates to the caller.
        if (RomChecker.isHuaweiOrHonor() && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                Logger.logError("StartActivityAspect", e.message.toString())
            }
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * Returns true only when the extras hold an action URL and parsed push metadata whose dataType
     * is RecommendAndroidPushSchemaV1. It returns false otherwise, including when the context or
     * intent is null.
     */
    fun handleNotificationIntent(context: Context?, intent: Intent?): Boolean {
        if (context == null || intent == null) return false
        // -1 marks a missing id, so cancel is skipped rather than called with an id that was never
        // posted.
        val notifID = intent.extras?.getInt(WKBaseOpaHandler.getNotificationIdKey(), -1) ?: -1
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (manager != null && notifID != -1) manager.cancel(notifID)
        intent.extras?.apply {
            val path = getString(WKBaseOpaHandler.getActionUrlKey())
            if (path != null) {
                val pushInfo = intent.extras?.getString(WKBaseOpaHandler.getPushAnalyzeKey())
                // The metadata arrives as JSON under its own extra. If parsing gives null, nothing
                // below runs and the method returns false.
                val pushMeta = JsonUtils.fromJson<PushMeta>(pushInfo, PushMeta::class.java)
                if (pushMeta != null && pushMeta.dataType == "RecommendAndroidPushSchemaV1") {
                    if (!PreferenceStore.getBoolean("LAGREE_AGREEMENT", false)) {
                        // 跳转到开屏页
                        ActivityStack.getInstance().finishAll()
                        val common = AppMaster.getInstance().context
                        val intent = Intent(
                                common,
                                TPDStartupActivity::class.java
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(AppMaster.getInstance().context, intent)
                        reportClick(null, pushMeta)
                        return true
                    }
                    PrefsManager.getInstance().putString("APP_URL_SCHEME", "usage_app://app.example?params=$path")
                    reportClick(ActStatus.Info.PLACEHOLDER, pushMeta)
                    return true
                }
            }
        }
        return false
    }

    class DefaultPushFilter : OpaManager.OpaMessageReceiver {
        override fun accepts(pushMeta: PushMeta, schema: Any): Boolean {
            if (schema is RecommendAndroidPushSchemaV1) {
                return false
            }
            return false
        }

    }

}
