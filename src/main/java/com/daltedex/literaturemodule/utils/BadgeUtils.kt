/*
 * Sets the launcher icon badge count on devices that pass RomChecker and run an API level from M
 * up to, but not including, P. updateBadge checks that gate first. sendBadgeUpdate then sends a
 * broadcast when some receiver answers the intent, and otherwise calls a content provider instead.
 * clearBadge also removes both stored counters before setting the badge to zero.
 */
package com.daltedex.literaturemodule.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.cloud.basic.log.SdkLog
import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.library.app.AppMaster

object BadgeUtils {

    private fun createBadgeIntent(count: Int): Intent {
        val context = AppMaster.getInstance().mainAppContext
        val intent = Intent("com.oppo.unsettledevent")
        intent.putExtra("pakeageName", context.packageName)
        intent.putExtra("number", count)
        intent.putExtra("upgradeNumber", count)
        return intent
    }

    private fun updateBadgeByProvider(count: Int) {
        try {
            val extra = Bundle()
            extra.putInt("app_badge_count", count)

            val context = AppMaster.getInstance().mainAppContext
            val result =
                context.contentResolver.call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extra)
            // A non-null result and a null result both simply end the method; only an exception is
            // logged.
            if (result != null) return
        } catch (e: Exception) {
            SdkLog.error("executeBadgeByContentProvider", "e=[${e.message}]")
        }
    }

    private fun sendBadgeUpdate(count: Int) {
        val context = AppMaster.getInstance().mainAppContext
        // Zero is sent as -1, so clearing the badge passes -1 to either the receiver or the
        // provider.
        val badgeCount = if (count == 0) -1 else count
        try {
            val intent = createBadgeIntent(badgeCount)
            if (hasBadgeReceiver(intent))
                context.sendBroadcast(intent)
            else
                updateBadgeByProvider(badgeCount)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyBadgeCount(count: Int): Boolean {
        sendBadgeUpdate(count)
        // This always reports true, because sendBadgeUpdate catches its own failures.
        return true
    }

    fun clearBadge() {
        if (PrefUtil.containsKey("key_shelf_num")) {
            PrefUtil.deleteKey("key_shelf_num")
        }
        if (PrefUtil.containsKey("key_comment_msg_num")) {
            PrefUtil.deleteKey("key_comment_msg_num")
        }
        updateBadge(0)
    }

    fun saveShelfNum(count: Int) {
        PrefUtil.setKey("key_shelf_num", count)
    }

    fun isBadgeSupported(): Boolean {
        return RomChecker.isOppo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    fun updateBadge(count: Int) {
        // Combined with the API check in isBadgeSupported, updates only happen on API M through O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            && isBadgeSupported()
        ) {
            applyBadgeCount(count)
        }
    }

    private fun hasBadgeReceiver(intent: Intent): Boolean {
        val packageManager = AppMaster.getInstance().mainAppContext.packageManager
        // A null or empty list means nothing listens for the action, and sendBadgeUpdate then
        // takes the provider path.
        val receiverInfos = packageManager.queryBroadcastReceivers(intent, 0)
        return (receiverInfos != null && receiverInfos.isNotEmpty())
    }
}
