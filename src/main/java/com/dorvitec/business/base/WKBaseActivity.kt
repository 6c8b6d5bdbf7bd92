/*
 * Routes launch and re-delivered intents of activities declared as launcher entries through the
 * notification helper, the OPA handler and the push service, and makes sure a push token is
 * stored. onCreate handles the intent before super.onCreate, then fetches the token and runs the
 * startup's prepare and begin. Subclasses steer this through shouldHandleIntent,
 * shouldInterceptIntent and onPushIntent.
 */
package com.dorvitec.business.base

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.dorvitec.business.func.firebase.push.NotificationHelper
import com.dorvitec.business.func.opa.WKBaseOpaHandler
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.wwkk

open class WKBaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared by all instances and filled only on the first isLauncherActivity call, so later
         * manifest changes are not picked up while the process lives.
         */
        private var launcherActivities: java.util.ArrayList<String>? = null
    }

    /**
     * The base returns null, and nothing in this class reads it.
     */
    open fun getExtraParams(): Map<String, Any?>? {
        return null
    }

    open fun shouldHandleIntent(): Boolean {
        return true
    }

    /**
     * Returning true makes handleLaunchIntent call onPushIntent even when no handler claimed the
     * intent.
     */
    open fun shouldInterceptIntent(intent: Intent): Boolean {
        return false
    }

    open fun onPushIntent() {
    }

    /**
     * result becomes true if the notification helper or, with OPA enabled, the OPA handler claims
     * the intent. parseData is true from onCreate and false from onNewIntent, so onPushIntent
     * fires only for the creating intent. The push service gets the intent whenever OPA is
     * enabled, whatever result is.
     */
    private fun handleLaunchIntent(intent: Intent, parseData: Boolean) {
        var result = NotificationHelper.instance.handleIntent(this, intent)
        val opaConfig = wwkk.services.getConfig().getInitConfig();
        if (opaConfig?.isOpaEnabled() == true) {
            if (WKBaseOpaHandler.instance.processIntent(this, intent)) {
                result = true
            }
        }
        if (shouldInterceptIntent(intent) || result) {
            if (parseData) {
                onPushIntent()
            }
        }
        val opaEnabled = wwkk.services.getConfig().getInitConfig()?.isOpaEnabled()
        if (opaEnabled == true) {
            wwkk.services.getPushService().handleIntent(intent)
        }
    }

    private fun onPushTokenResult(task: Task<String>) {
        // A failed task stores nothing, so the stored value stays empty and the next
        // fetchPushToken requests the token again.
        if (!task.isSuccessful) {
            return
        }
        val token = task.result
        SettingsStore.getInstance().setString(NotificationHelper.instance.tokenKey,token)
    }

    // True when this activity is declared as a LAUNCHER or INFO entry of the own package.
    private fun isLauncherActivity(): Boolean {
        if (launcherActivities == null) {
            launcherActivities = ArrayList()
            val mainIntent = Intent("android.intent.action.MAIN")
            mainIntent.addCategory("android.intent.category.LAUNCHER")
            mainIntent.setPackage(this.packageName)
            val list = this.packageManager.queryIntentActivities(mainIntent, 0)
            for (info in list) {
                launcherActivities?.add(info.activityInfo.name)
            }
            mainIntent.removeCategory("android.intent.category.LAUNCHER")
            mainIntent.addCategory("android.intent.category.INFO")
            val infos = this.packageManager.queryIntentActivities(mainIntent, 0)
            for (info in infos) {
                launcherActivities?.add(info.activityInfo.name)
            }
        }
        return launcherActivities?.contains(this.componentName.className) ?: false
    }

    /**
     * Requests a token from FirebaseMessaging only when none is stored; otherwise it just logs the
     * stored one.
     */
    private fun fetchPushToken() {
        val storedValue = SettingsStore.getInstance()
            .resolveString(NotificationHelper.instance.tokenKey,"")
        if (TextUtils.isEmpty(storedValue)) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> this.onPushTokenResult(task) }
        }
        if (!TextUtils.isEmpty(storedValue)) {
            wwkk.services.logDebug("FirebaseToken->$storedValue")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (shouldHandleIntent() && this.isLauncherActivity()) {
            handleLaunchIntent(intent, true)
        }
        super.onCreate(savedInstanceState)
        fetchPushToken()

        wwkk.services.getStartup().prepare()
        wwkk.services.getStartup().begin()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (shouldHandleIntent() && this.isLauncherActivity()) {
            handleLaunchIntent(intent, false)
        }
    }
}
