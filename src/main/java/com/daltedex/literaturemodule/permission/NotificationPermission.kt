/*
 * Decides whether to show the one-time Android 13+ POST_NOTIFICATIONS prompt, and otherwise opens
 * the system notification settings screen. hasRequestedNotification is read from PreferenceStore
 * when the object is first used, and only setHasRequestedNotification writes it. Both
 * requestNotificationPermission and openNotificationSettings check that flag and set it before
 * prompting, so the prompt is launched at most once, whichever path runs first.
 * openNotificationSettings falls back to a settings screen whenever the prompt was not launched.
 * isNotificationEnabled reads the runtime permission on API 33+ and the app-level notification
 * switch on older releases.
 */
package com.daltedex.literaturemodule.permission

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.daltedex.dialer.base.baseutil.AppUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PreferenceStore

/**
 * A single instance holds the in-memory flag, so every caller sees the same request state for the
 * life of the process.
 */
object NotificationPermission {

    /** Callers written against a singleton accessor reach the object through this. */
    val instance: NotificationPermission
        get() = this

    /**
     * Cached copy of the persisted flag, so later checks do not read the preference store again.
     */
    private var hasRequestedNotification: Boolean = PreferenceStore.instance.getBoolean("key_has_request_notification", false)

    /**
     * Writes the preference and the cached field together, so the flag still holds after the
     * process restarts.
     */
    private fun setHasRequestedNotification(has: Boolean) {
        PreferenceStore.instance.putBoolean("key_has_request_notification", has)
        hasRequestedNotification = has
    }

    //返回true的话说明弹窗请求了权限
    fun requestNotificationPermission(activity: Activity): Boolean {
            var isShow = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val check = ContextCompat.checkSelfPermission(activity, POST_NOTIFICATIONS)
                // Prompts only when the prompt was never attempted and the permission is currently
                // denied; a granted permission or an earlier attempt skips the request.
                if (!hasRequestedNotification && check == PackageManager.PERMISSION_DENIED) {
                    val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS)
                    // The prompt is launched only when the system reports no rationale is needed;
                    // after an earlier denial the system reports true, and this path is skipped.
                    if (!shouldShowRequestPermissionRationale) {
                        isShow = true
                        // The flag is set before the prompt is launched, so a second call made
                        // before the result arrives does not prompt again.
                        setHasRequestedNotification(true)
                        EventReporter.reportValue("notification_show", "source", 1)
                        ActivityCompat.requestPermissions(activity, arrayOf(POST_NOTIFICATIONS), 100)

                    }
                }
            }
            // False below API 33, after an earlier attempt, when the permission is already
            // granted, or when a rationale is reported.
            return isShow
    }

    /**
     * For example, on API 33 with the permission granted this returns true; on API 30 it reflects
     * the app's notification switch in system settings.
     */
    fun isNotificationEnabled(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            val notificationManagerCompat =
                NotificationManagerCompat.from(context.applicationContext)
            notificationManagerCompat.areNotificationsEnabled()
        }
    }

    fun getHasRequestedNotification(): Boolean {
        return hasRequestedNotification
    }


    /**
     * Repeats the prompt conditions of requestNotificationPermission without the analytics event,
     * and opens settings only if no prompt was launched.
     */
    fun openNotificationSettings(activity: Activity,) {
        var checkOpenSuccess = false
        //先尝试运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val check =
                ContextCompat.checkSelfPermission(activity, POST_NOTIFICATIONS)
            if (!hasRequestedNotification && check == PackageManager.PERMISSION_DENIED) {
                val shouldShowRequestPermissionRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS)
                if (!shouldShowRequestPermissionRationale) {
                    setHasRequestedNotification(true)
                    ActivityCompat.requestPermissions(activity, arrayOf(POST_NOTIFICATIONS), 100)
                    checkOpenSuccess = true
                }

            }
        }

        // Reached on any device below API 33, or on API 33+ once the flag is set, the permission
        // is granted or a rationale is reported.
        if (!checkOpenSuccess) { //跳系统通知设置
            val intent = Intent()
            // API 26+ opens this app's notification settings page; the app package is passed under
            // both the provider extra keys and the plain keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                intent.putExtra("android.provider.extra.CHANNEL_ID", activity.applicationInfo.uid)
                intent.putExtra("app_package", activity.packageName)
                intent.putExtra("app_uid", activity.applicationInfo.uid)
            } else {
                // Older releases have no per-app notification screen, so the app details page is
                // opened through a package: URI.
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package", activity.packageName, null)
            }
            // The activity is started from the application context, which is not an Activity, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            AppUtils.getAppContext().startActivity(intent)
        }
    }

    /** Whether the one-time system prompt was already attempted. */
    fun hasRequested(): Boolean = getHasRequestedNotification()

    /** Same as [requestNotificationPermission]. */
    fun request(activity: Activity): Boolean = requestNotificationPermission(activity)

    /** A guide to the notification switch is worth showing while notifications are off. */
    fun shouldShowGuide(context: Context): Boolean = !isNotificationEnabled(context)
}
