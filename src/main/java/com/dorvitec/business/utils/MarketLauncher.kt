/*
 * Opens a URI with ACTION_VIEW in a new task. When the app named by marketPackage is among the
 * handlers, it is chosen directly.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object MarketLauncher {
    @JvmField
    val instance: MarketLauncher = this

    private const val marketPackage = "com.android.vending"

    /**
     * Nothing happens when no activity resolves the URI, either on the first check or on the
     * repeated check in the else branch.
     */
    fun openLink(context: Context, uri: String) {
        val manager = context.packageManager
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets a non-Activity context start the activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(uri)
        if (intent.resolveActivity(manager) != null) {
            val list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            var marketAvailable = false
            // Scans the default handlers for marketPackage and stops at the first match.
            for (info in list) {
                if (marketPackage == info.activityInfo.packageName) {
                    marketAvailable = true
                    break
                }
            }
            if (marketAvailable) {
                // Pinning the package skips any app chooser and opens the link in that app.
                intent.setPackage(marketPackage)
            }
            context.startActivity(intent)
        } else {
            intent.data = Uri.parse(uri)
            if (intent.resolveActivity(manager) != null) {
                context.startActivity(intent)
            }
        }
    }
}
