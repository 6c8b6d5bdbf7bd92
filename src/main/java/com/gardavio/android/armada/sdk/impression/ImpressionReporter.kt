/*
 * Turns a VImpression into a flat property map and hands it to the SDK event listener under the
 * name AD_VALID_IMPRESSION. report adds whether the impression was destroyed and, if so, how long
 * it lived. fillFields copies the impression's classification, ids, timer totals and session data.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.TimeUtils

object ImpressionReporter {

    /**
     * Sends nothing when ArmadaManager.eventListener is null, yet the timers read in fillFields
     * are still updated by that call.
     */
    fun report(validImpression: VImpression, destroyed: Boolean) {
        val props = HashMap<String, Any>()
        fillFields(props, validImpression)
        props["isDestroy"] = destroyed
        // Example: startTimestamp 10000 and a current time of 16500 give startDestroyTime 6500.
        if (destroyed) {
            props["startDestroyTime"] = TimeUtils.getTimeMillis() - validImpression.startTimestamp
        }
        ArmadaManager.eventListener?.trackError("AD_VALID_IMPRESSION", props)
    }

    /**
     * Fill report fields
     *
     * @param props           Valid Impression data to report
     * @param validImpression of impression
     */
    private fun fillFields(props: MutableMap<String, Any>, validImpression: VImpression) {
        // Each getDuration call below also folds the elapsed running time into that timer, so
        // reporting changes the timers' stored totals.
        props["network"] = validImpression.network
        props["screen"] = validImpression.screen
        props["view"] = validImpression.view
        props["isClose"] = validImpression.close
        props["isHome"] = validImpression.home
        props["isClick"] = validImpression.click
        props["clickTimestamp"] = validImpression.clickTimestamp
        props["materialType"] = validImpression.materialType
        props["impressionTimestamp"] = validImpression.impressionTimestamp
        props["validImpression"] = validImpression.validImpression
        props["startTimestamp"] = validImpression.startTimestamp
        // Taken at fill time, from System.currentTimeMillis rather than TimeUtils.
        props["endTimestamp"] = System.currentTimeMillis()
        // The map accepts non-null values only, so nullable ids are added only when set and
        // otherwise left out of the event.
        if (validImpression.searchId != null) {
            props["searchId"] = validImpression.searchId as String
        }
        props["sourceId"] = validImpression.sourceId
        props["sspId"] = validImpression.sspId
        if (validImpression.placementId != null) {
            props["placementId"] = validImpression.placementId as String
        }
        props["activityFocusTime"] = validImpression.activityFocus.getDuration()
        props["activityFocusChange"] = validImpression.activityFocus.toggleCount
        props["screenOnTime"] = validImpression.screenFocus.getDuration()
        props["screenChange"] = validImpression.screenFocus.toggleCount
        props["lockOffTime"] = validImpression.lockFocus.getDuration()
        props["lockChange"] = validImpression.lockFocus.toggleCount
        props["networkOnTime"] = validImpression.networkFocus.getDuration()
        props["networkChange"] = validImpression.networkFocus.toggleCount
        if (validImpression.sessionActivity != null) {
            props["startSessionActivity"] = validImpression.sessionActivity as String
        }
        props["sessionJumpCount"] = validImpression.sessionJumpCount
        props["sessionStartTime"] = validImpression.sessionStartTime
    }


}
