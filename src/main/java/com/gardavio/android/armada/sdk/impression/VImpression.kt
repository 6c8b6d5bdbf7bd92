/*
 * Models one ad impression and updates it from ActivityTracker.Status snapshots.
 * ImpressionUpdater.applyStatus classifies network, screen and view as INSIDE, OUTSIDE or MIXED
 * and latches validImpression. It also starts or stops four DurationTimer instances that total
 * time in a state and count false-to-true switches. applySspInfo and applyPlacement copy ad ids
 * and session data in; ImpressionStore persists the result and ImpressionReporter sends it, with
 * rowId tying it to its database row.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils

class VImpression {
    /**
     * Each of these starts at unset (-1) and becomes INSIDE, OUTSIDE or MIXED only through
     * ImpressionUpdater.
     */
    var network = unset
    var screen = unset
    var view = unset
    var close: Boolean = false
    var home: Boolean = false
    /**
     * Latched by updateValid: once true, it is never set back to false there.
     */
    var validImpression = false
    /**
     * Fixed at false and 0; nothing in this class can change them.
     */
    val click: Boolean = false
    val clickTimestamp: Long = 0
    /**
     * Wall-clock time at construction; report subtracts it from TimeUtils.getTimeMillis to get
     * startDestroyTime.
     */
    val startTimestamp: Long = System.currentTimeMillis()
    /**
     * valid impression event timestamp
     */
    var impressionTimestamp: Long = 0
    var materialType = 0
    var searchId: String? = null
    var sourceId = 0
    var sspId = 0
    var placementId: String? = null
    /**
     * Stays -1 until ImpressionStore's insert task stores the new row id.
     */
    var rowId = -1
    /**
     * Driven by ImpressionUpdater: activity runs while the ad's activity is resumed, network while
     * status.network is defaultNetwork, screen while status.screen is defaultScreen, and lock
     * while status.lastScreen is viewOn.
     */
    var activityFocus = DurationTimer()
    var networkFocus = DurationTimer()
    var screenFocus = DurationTimer()
    var lockFocus = DurationTimer()

    var sessionActivity: String? = null
    /**
     * Elapsed time, not a timestamp: applyPlacement stores the current time minus the start time
     * passed in.
     */
    var sessionStartTime: Long = 0
    var sessionJumpCount: Int = 0

    /**
     * Leaves out the timers and session fields.
     */
    override fun toString(): String {
        return "VImpression{" +
                "_id=" + rowId +
                ", network=" + network +
                ", screen=" + screen +
                ", view=" + view +
                ", validImpression=" + validImpression +
                ", isClose=" + close +
                ", isHome=" + home +
                ", isClick=" + click +
                ", clickTimestamp=" + clickTimestamp +
                ", startTimestamp=" + startTimestamp +
                ", impressionTimestamp=" + impressionTimestamp +
                ", materialType=" + materialType +
                ", searchId='" + searchId + '\''.toChar() +
                ", sourceId=" + sourceId +
                ", sspId=" + sspId +
                ", placementId='" + placementId + '\''.toChar() +
                '}'.toChar()
    }

    /**
     * Adds up time spent in the true state and counts switches from false to true. Example:
     * setState(true) at 1000, then getDuration at 1500, returns 500 and moves since to 1500. A
     * setState(false) at 1800 raises the total to 800, and a later setState(true) makes
     * toggleCount 1.
     */
    class DurationTimer {

        /**
         * Toggle count
         */
        var toggleCount = 0
            private set

        /**
         * Timer duration
         */
        private var duration = 0L

        /**
         * Timestamp of toggle state `true`
         */
        private var since = 0L

        /**
         * Current state of timer, default is `null`
         */
        private var state: Boolean? = null

        /**
         * Return total duration when `true`
         */
        fun getDuration(): Long {
            // since is above 0 only while an interval is open, so a stopped timer just returns the
            // stored total.
            if (since > 0L) {
                val value = TimeUtils.getTimeMillis() - since
                // A non-positive difference, such as after the clock steps back, adds nothing.
                if (value > 0L) {
                    duration += value
                }
                // Restarts the interval at now so the time just added is not counted again on the
                // next call.
                if (state == true) {
                    since = TimeUtils.getTimeMillis()
                }
            }
            return duration
        }

        fun setState(flag: Boolean) {
            // Repeating the current state does nothing, so since and toggleCount stay as they are;
            // the first call, from null, always goes through.
            if (state != null && state == flag) {
                return
            }
            val timestamp = TimeUtils.getTimeMillis()
            if (flag) {
                since = timestamp
                // The first switch out of null is not counted, so only false-to-true changes raise
                // toggleCount.
                if (state != null) {
                    toggleCount++
                }
            } else {
                // A stop with no open interval, such as a first call of false, adds nothing.
                if (since > 0) {
                    val delta = timestamp - since
                    if (delta > 0) {
                        duration += delta
                    }
                    since = 0L
                }
            }
            state = flag
        }
    }

    internal object ImpressionUpdater {

        /**
         * Update network field of [VImpression].
         *
         * @param vImpression [VImpression] to update field
         * @param status      network status
         * @see .INSIDE
         *
         * @see .OUTSIDE
         *
         * @see .MIXED
         */
        private fun updateNetwork(vImpression: VImpression, status: ActivityTracker.Status) {
            // unset takes the first reading; INSIDE or OUTSIDE becomes MIXED on a later opposite
            // reading; MIXED has no branch and stays. Example: a first defaultNetwork gives
            // INSIDE, then networkOn gives MIXED.
            if (vImpression.network == unset) {
                vImpression.network =
                    if (status.network == ActivityTracker.defaultNetwork) INSIDE else OUTSIDE
            } else if (vImpression.network == OUTSIDE) {
                vImpression.network = if (status.network == ActivityTracker.defaultNetwork) MIXED else OUTSIDE
            } else if (vImpression.network == INSIDE) {
                vImpression.network = if (status.network == ActivityTracker.networkOn) MIXED else INSIDE
            }

            // Update NETWORK ON duration
            if (status.network == ActivityTracker.defaultNetwork) {
                vImpression.networkFocus.setState(true)
            } else if (status.network == ActivityTracker.networkOn) {
                vImpression.networkFocus.setState(false)
            }
        }

        /**
         * Update screen field of [VImpression].
         *
         * @param vImpression [VImpression] to update field
         * @param status      screen status
         * @see .INSIDE
         *
         * @see .OUTSIDE
         *
         * @see .MIXED
         */
        private fun updateScreen(vImpression: VImpression, status: ActivityTracker.Status) {
            if (vImpression.screen == unset) {
                vImpression.screen =
                    if (status.screen == ActivityTracker.defaultScreen) INSIDE else OUTSIDE
            } else if (vImpression.screen == OUTSIDE) {
                vImpression.screen = if (status.screen == ActivityTracker.defaultScreen) MIXED else OUTSIDE
            } else if (vImpression.screen == INSIDE) {
                vImpression.screen = if (status.screen == ActivityTracker.screenOn) MIXED else INSIDE
            }

            // Update SCREEN ON duration
            if (status.screen == ActivityTracker.defaultScreen) {
                vImpression.screenFocus.setState(true)
            } else if (status.screen == ActivityTracker.screenOn) {
                vImpression.screenFocus.setState(false)
            }

        }

        /**
         * Update view field of [VImpression].
         *
         * @param vImpression [VImpression] to update field
         * @param status      view status
         * @see .INSIDE
         *
         * @see .OUTSIDE
         *
         * @see .MIXED
         */
        private fun updateView(vImpression: VImpression, status: ActivityTracker.Status, activityHash: Int) {
            // A zero hash skips both the view classification and the activity timer.
            if (activityHash == 0) {
                return
            }

            val current = status.resumeActivityHash
            if (vImpression.view == unset) {
                vImpression.view =
                    if (status.resumeActivityHash == activityHash) INSIDE else OUTSIDE
            } else if (vImpression.view == OUTSIDE) {
                vImpression.view =
                    if (current == activityHash) MIXED else OUTSIDE
            } else if (vImpression.view == INSIDE) {
                vImpression.view =
                    if (current != activityHash) MIXED else INSIDE
            }

            // Pause is checked first, so when the hash matches both the paused and the resumed
            // activity, the timer stops.
            if (status.pauseActivityHash == activityHash) {
                vImpression.activityFocus.setState(false)
            } else if (status.resumeActivityHash == activityHash) {
                vImpression.activityFocus.setState(true)
            }

        }

        /**
         * Update validImpression field of [VImpression].
         *
         * @param vImpression [VImpression] to update field
         * @param status      view status
         */
        private fun updateValid(vImpression: VImpression, status: ActivityTracker.Status, activityHash: Int) {
            // Needs network at defaultNetwork, screen at defaultScreen and the ad's activity
            // resumed, all in the same snapshot.
            if (!vImpression.validImpression) {
                vImpression.validImpression = (status.network == ActivityTracker.defaultNetwork
                        && status.screen == ActivityTracker.defaultScreen && status.resumeActivityHash == activityHash)
            }
        }

        /**
         * Update lock state of [VImpression].
         *
         * @param vImpression [VImpression] to update field
         * @param status      screen status
         */
        private fun updateLock(vImpression: VImpression, status: ActivityTracker.Status) {
            // lastScreen is compared with the view constants 0 and 1; any other value leaves the
            // lock timer unchanged.
            if (status.lastScreen == ActivityTracker.defaultView) {
                vImpression.lockFocus.setState(false)
            } else if (status.lastScreen == ActivityTracker.viewOn) {
                vImpression.lockFocus.setState(true)
            }
        }

        fun applySspInfo(vImpression: VImpression, sspInfo: SSPInfo) {
            vImpression.searchId = sspInfo.searchId
            vImpression.sourceId = sspInfo.sourceId
            vImpression.sspId = sspInfo.sspId
            vImpression.placementId = sspInfo.placementId
        }

        fun applyPlacement(
            vImpression: VImpression,
            activityName: String?,
            jumpActivityCount: Int,
            startTime: Long
        ) {
            vImpression.sessionActivity = activityName
            vImpression.sessionJumpCount = jumpActivityCount
            // If startTime is 0, which ActivityTracker.startTime returns without callbacks, this
            // stores the raw current time.
            vImpression.sessionStartTime = TimeUtils.getTimeMillis() - startTime
        }

        /**
         * Update [VImpression] with [.network] and [.view] field.
         *
         * @param vImpression [VImpression] to update field
         * @param status      [ActivityTracker.Status] of network and view
         * @param activityHash current [android.app.Activity]'s hash
         */
        fun applyStatus(
            vImpression: VImpression,
            status: ActivityTracker.Status,
            activityHash: Int
        ) {
            // A zero hash ends only the view step early, and the other updates still run. Validity
            // is judged after the three classifications, from the same status object.
            updateView(vImpression, status, activityHash)
            updateNetwork(vImpression, status)
            updateScreen(vImpression, status)
            updateValid(vImpression, status, activityHash)
            updateLock(vImpression, status)
        }
    }

    companion object {
        /**
         * UNSET -1, OUTSIDE 0, INSIDE 1, MIXED 2; the public getters give other classes read-only
         * access to these values.
         */
        private val UNSET = -1
        val unset: Int
            get() = UNSET
        private val OUTSIDE = 0
        private val INSIDE = 1
        private val MIXED = 2
        val outside: Int
            get() = OUTSIDE

        val inside: Int
            get() = INSIDE
        val mixed: Int
            get() = MIXED
    }
}
