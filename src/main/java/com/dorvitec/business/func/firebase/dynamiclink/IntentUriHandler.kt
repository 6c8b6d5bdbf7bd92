/*
 * Receives link intents in an activity with no layout and asks Firebase Dynamic Links to resolve
 * the incoming intent. A successful result is passed on to DeepLinkRouter. The success and failure
 * listeners are registered with the activity, so the Task API drops them when the activity stops.
 * Both listener paths call finish, so the activity does not stay open.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.dorvitec.business.wwkk
import com.dorvitec.business.analytics.events.AnalyticsEvents

class IntentUriHandler : Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wwkk.analytics.logEvent(AnalyticsEvents.dlOpenHandler)
        val task = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        task.addOnSuccessListener(this) { pendingDynamicLinkData -> IntentUriHandler.handleDynamicLink(this, pendingDynamicLinkData) }
        task.addOnFailureListener(this) { e -> IntentUriHandler.handleLinkError(this, e) }
    }

    companion object {
        private fun handleDynamicLink(activity: IntentUriHandler, pendingDynamicLinkData: PendingDynamicLinkData?) {
            // Without a PendingLinkStore instance the link is not routed. A failure event with
            // reason dl_uninitialized is logged instead.
            val store = PendingLinkStore.getInstance()
            if (store == null) {
                wwkk.analytics.logEvent(
                    AnalyticsEvents.dlOpenFailed,
                    LinkExtras.buildParam(LinkExtras.reasonKey, "dl_uninitialized").toMutableMap()
                )
                activity.finish()
                return
            }
            // A null data object, or a result with no link, just finishes without launching
            // anything.
            val deepLink = pendingDynamicLinkData?.link
            deepLink?.let { DeepLinkRouter().route(activity, it) }
            activity.finish()
        }

        private fun handleLinkError(activity: IntentUriHandler, e: Exception) {
            if (wwkk.isDebugBuild) {
                Log.w(DeepLinkRouter.tag, "getDynamicLink:onFailure", e)
            }
            activity.finish()
        }
    }
}
