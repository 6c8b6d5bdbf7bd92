/*
 * Turns a resolved link URI into an app launch. route reads the path and query parameters, then
 * ends on the normal path by starting the package's launch activity through launchApp, which also
 * logs an open-success analytics event. IntentUriHandler and NotificationHelper each create a new
 * router per link, and the router keeps no state between calls.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorvitec.business.wwkk
import com.dorvitec.business.analytics.events.AnalyticsEvents

class DeepLinkRouter {
    fun route(context: Context, deepLink: Uri) {
        val path = deepLink.path
        // A URI without a path skips parameter parsing and goes straight to the launch.
        if (path == null) {
            launchApp(context)
            return
        }

        // Drops the leading slash, so a path of /item42 gives item42.
        val productId = path.drop(1)
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val params: MutableMap<String, String> = HashMap()
        // getQueryParameterNames throws UnsupportedOperationException for opaque URIs such as
        // mailto:x. Catching it lets routing continue past the parameters.
        try {
            val paramNames = deepLink.queryParameterNames
            for (paramName in paramNames) {
                val queryParameter = deepLink.getQueryParameter(paramName)
                params[paramName] = queryParameter ?: ""
                intent.putExtra(paramName, queryParameter)
            }
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }

        val store = PendingLinkStore.getInstance()
        if (store != null) {
            store.defaultHandler
        }

        val store2 = PendingLinkStore.getInstance()
        if (store2 != null) {
            store2.pendingLinks
        }

        launchApp(context)
    }

    private fun launchApp(context: Context) {
        try {
            val intent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)

            // The success event is logged after startActivity returns, so a failed launch is not
            // recorded.
            context.startActivity(intent)
            wwkk.analytics.logEvent(AnalyticsEvents.dlOpenSuccess, buildExtra(LinkExtras.pageKey, "launch").toMutableMap())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildExtra(key: String, value: Any?): Map<String, Any?> {
        val extra = HashMap<String, Any?>()
        extra[key] = value
        return extra
    }

    companion object {
        val tag: String = DeepLinkRouter::class.java.simpleName
    }
}
