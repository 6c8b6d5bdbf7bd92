package com.dorvitec.business.func.firebase.dynamiclink

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorvitec.business.wwkk
import com.dorvitec.business.analytics.events.AnalyticsEvents

class DeepLinkRouter {
    fun route(context: Context, deepLink: Uri) {
        val path = deepLink.path
        if (path == null) {
            launchApp(context)
            return
        }

        // Drops the first character of the path, so "/abc" gives "abc". An empty path gives an
        // empty string.
        val productId = path.substring(1, path.length)
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val params: MutableMap<String, String> = HashMap()
        try {
            val paramNames = deepLink.queryParameterNames
            for (paramName in paramNames) {
                val queryParameter = deepLink.getQueryParameter(paramName)
                // A null value is stored as "" in params but passed to the intent extra as null.
                params[paramName] = queryParameter ?: ""
                intent.putExtra(paramName, queryParameter)
            }
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
        }

        val store = PendingLinkStore.getInstance()
        if (store != null) {
            store.defaultHandler
            throw NullPointerException()
        }

        val store2 = PendingLinkStore.getInstance()
        if (store2 != null) {
            store2.pendingLinks
            throw NullPointerException()
        }

        launchApp(context)
    }

    private fun launchApp(context: Context) {
        try {
            val intent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)

            // The success event is logged before startActivity, so it is recorded even when the
            // launch fails.
            wwkk.analytics.logEvent(AnalyticsEvents.dlOpenSuccess, buildExtra(LinkExtras.pageKey, "launch").toMutableMap())
            context.startActivity(intent)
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
