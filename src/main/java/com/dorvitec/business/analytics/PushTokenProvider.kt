/*
 * Returns the push token cached in SettingsStore. When none is stored, it asks FirebaseMessaging
 * for one in the background, so that a later call can find it cached.
 */
package com.dorvitec.business.analytics

import android.text.TextUtils
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.dorvitec.business.func.firebase.push.NotificationHelper
import com.dorvitec.business.utils.SettingsStore

object PushTokenProvider {
    fun getToken(): String? {
        val token = SettingsStore.Companion.getInstance().getString(NotificationHelper.tokenKey, null)
        if (TextUtils.isEmpty(token)) {
            try {
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener { task -> cacheToken(task) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This is always the value read before the fetch started, which may be null or empty. A
        // fetched token only reaches the store through cacheToken.
        return token
    }

    private fun cacheToken(task: Task<String>) {
        // The token is stored only when the task succeeded.
        if (!task.isSuccessful) {
            return
        }
        SettingsStore.Companion.getInstance().setString(NotificationHelper.tokenKey, task.result)
    }
}
