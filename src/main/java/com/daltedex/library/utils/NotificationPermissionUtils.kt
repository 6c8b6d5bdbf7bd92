/*
 * Reports whether this app may post notifications. From API 26, an importance of IMPORTANCE_NONE
 * returns false at once. Otherwise the answer comes from the post-notification app op, checked by
 * reflection against the app's uid and package.
 */
package com.daltedex.library.utils

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationPermissionUtils {
    @JvmStatic
    fun isEnabled(context: Context): Boolean = isNotificationEnabled(context)

    fun isNotificationEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null && notificationManager.importance == NotificationManager.IMPORTANCE_NONE) {
                return false
            }
        }

        val mAppOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = context.applicationInfo
        val pkg = context.applicationContext.packageName
        val uid = appInfo.uid

        // Query the hidden OP_POST_NOTIFICATION app op through reflection
        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java)
            val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            // The field is static, so the argument passed to get is ignored.
            val value = opPostNotificationValue.get(Int::class.java) as Int
            // Only MODE_ALLOWED counts as enabled; ignored, errored or default modes all give
            // false.
            return checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED

        } catch (e: Exception) {
            e.printStackTrace()
            // If the method or field cannot be reached by reflection, notifications are reported
            // as disabled.
            return false
        }
    }

    /** Callers written against a singleton accessor reach the object through this. */
    val instance: NotificationPermissionUtils
        get() = this
}
