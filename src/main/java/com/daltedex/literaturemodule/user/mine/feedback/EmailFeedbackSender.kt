/*
 * Opens an email app so the user can send feedback to the contact address in
 * R.string.act_about_contact. sendFeedbackEmail picks the first app that handles mailto: and
 * either targets that app directly or falls back to an untargeted intent. Both paths share
 * buildEmailIntent, which fills in the subject and a body ending with the app name and the
 * formatted user ID. If launching fails, the in-app user report screen opens instead.
 */
package com.daltedex.literaturemodule.user.mine.feedback

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.TextUtils

import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.dorvitec.business.wwkk

object EmailFeedbackSender {
    fun sendFeedbackEmail(context: Context) {
        val recipient = context.getString(R.string.act_about_contact)
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // MATCH_DEFAULT_ONLY limits results to activities that an implicit intent can launch. Only
        // the first match is used, and an empty list gives an empty package name.
        val list: List<ResolveInfo> = context.packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)
        val info = list.firstOrNull()
        val packageName = info?.activityInfo?.applicationInfo?.packageName ?: ""
        if (TextUtils.isEmpty(packageName)) {
            startEmailIntent(context, recipient)
        } else {
            startEmailIntentForPackage(context, packageName, recipient)
        }
    }

    private fun startEmailIntent(context: Context, recipient: String?) {
        val selectorIntent = buildEmailIntent(recipient)
        // With no package set, the system resolves any app that accepts message/rfc822; if none
        // launches, startActivity throws and the user report screen opens.
        selectorIntent.type = "message/rfc822"
        try {
            context.startActivity(selectorIntent)
        } catch (ex: Exception) {
            ActivityLauncher.startUserReport(context)
        }
    }

    private fun startEmailIntentForPackage(context: Context, packageName: String?, recipient: String?) {
        val emailIntent = buildEmailIntent(recipient)
        emailIntent.type = "text/plain"
        emailIntent.setPackage(packageName)
        try {
            context.startActivity(emailIntent)
        } catch (ex: Exception) {
            ActivityLauncher.startUserReport(context)
        }
    }

    private fun buildEmailIntent(recipient: String?): Intent {
        // If formatting throws, the raw ID from wwkk.getUserID() goes into the body unchanged.
        val userId = try {
            formatAccountId(wwkk.getUserID())
        } catch (e: Exception) {
            e.printStackTrace()
            wwkk.getUserID()

        }
        val appLabel = wwkk.app().getString(R.string.app_name) + ": "
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.data = Uri.parse("mailto:" + recipient)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ResUtils.getString(R.string.joy_mine_010))
        // Blank lines leave room for the user's message above the app and account info
        val blankLines = "\n\n\n\n\n\n\n\n\n\n\n\n"
        emailIntent.putExtra(Intent.EXTRA_TEXT, blankLines + appLabel + userId + "\n")
        // NEW_TASK lets startActivity succeed even when the given context is not an Activity.
        emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return emailIntent
    }

    // Turns "x:channel:id" into "id:channel" (dashes removed) with "11" inserted after the first two characters
    private fun formatAccountId(originAccountId: String?): String {
        if (originAccountId == null) {
            return ""
        }
        var accountId: String = originAccountId
        if (TextUtils.isEmpty(accountId)) {
            accountId = ""
        } else if (accountId.contains(":")) {
            val split: List<String> = accountId.split(":")
            // IDs with fewer than three colon parts are returned as given, and parts after the
            // third are dropped. For example, "a:g:12-34" becomes "1234:g", then "121134:g".
            if (split.size >= 3) {
                val channel = split[1]
                val id: String = split[2].replace("-", "")
                accountId = "$id:$channel"
                accountId = StringBuilder().append(accountId.substring(0, 2)).append("11")
                        .append(accountId.substring(2)).toString()
            }
        }
        return accountId
    }

}
