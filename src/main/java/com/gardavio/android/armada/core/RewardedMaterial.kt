/*
 * Shows a rewarded video through a BannerAdHandler only when the host allows it, and relays start
 * and reward events to a progress listener on the main thread. showWithPlacement gates the show on
 * the ad sequence, screen state and lock state. A blocked show tells the listener it started,
 * closes the ad and tracks why. Every failed show, whether blocked or refused by the handler,
 * tracks an AD_SHOW_FAIL event with its error code.
 */
package com.gardavio.android.armada.core

import android.content.Context
import com.gardavio.android.armada.api.AdNativeBase
import com.gardavio.android.armada.api.AdProgressListener
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.impl.BannerAdHandler
import com.gardavio.android.armada.sdk.ActivityMonitor
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceUtils

class RewardedMaterial(sourceInfo: AdConfig, materialImpl: BannerAdHandler, validDuration: Long, configId: Int) :
    BaseAdMaterial(sourceInfo, materialImpl, validDuration, configId), AdNativeBase {

    companion object {
        @JvmStatic
        fun getListener(material: RewardedMaterial): AdProgressListener? {
            return material.listener
        }
    }

    private val impl: BannerAdHandler = materialImpl
    private var listener: AdProgressListener? = null
    /**
     * resolvePlacement prefers this over the caller's placement; when it is null, the caller's id
     * is used.
     */
    private var alternatePlacement: String? = null

    /**
     * Only source type 20 passes a placement to the handler; every other source type gets null.
     */
    private fun resolvePlacement(placementId: String?): String? {
        return if (sourceType == 20) {
            alternatePlacement ?: placementId
        } else {
            null
        }
    }

    /** Told when the video starts and of each reward the user earns watching it. */
    fun setProgressListener(listener: AdProgressListener?) {
        this.listener = listener
    }

    /** The network's report that the user earned a reward: reaches the listener on the main thread. */
    fun notifyReward(value: Float, type: String) {
        // RewardNotifier reads the listener only when it runs, so a reward still queued when
        // destroy clears the listener is dropped.
        DeviceUtils.runOnMainThread(RewardNotifier(this, value, type))
    }

    /** Full-screen: the video plays in its own activity. */
    override fun materialType(): Int = MaterialType.POPUP

    /**
     * Calls onStart on the main thread; showWithPlacement also calls this on blocked shows, before
     * close.
     */
    fun buildEventParams() {
        DeviceUtils.runOnMainThread { listener?.onStart() }
    }

    /**
     * The listener is cleared after the base teardown, so any reward notification still queued
     * finds no listener.
     */
    override fun destroy() {
        super.destroy()
        listener = null
    }

    fun show(context: Context): Boolean {
        return showWithPlacement(context, null)
    }

    fun showWithPlacement(context: Context, placementId: String?): Boolean {
        var showOK = false
        // SF remains the error code only when every gate passes but the handler's show returns
        // false.
        var errorCode: MaterialErrorCode? = MaterialErrorCode.SF
        val appContext = ArmadaManager.hostContext
        reportShow()
        if (ArmadaManager.getInstance().isSequenceAllowed(adType) && appContext != null) {
            val screenOn = DeviceUtils.isScreenOn(appContext)
            // Only a keyguard that is both locked and secure blocks the show; a locked but
            // insecure keyguard does not.
            val lockDevice = DeviceUtils.isKeyguardLocked(appContext) && DeviceUtils.isKeyguardSecure(appContext)

            // updateResumeTime is evaluated first and its result also gates the show, together
            // with screen on and no secure lock.
            if (ActivityMonitor.instance.updateResumeTime() && screenOn && !lockDevice) {
                showOK = impl.show(context, resolvePlacement(placementId))
            } else {
                buildEventParams()
                close()
                val map = HashMap<String, Any>()
                map["ad_space"] = sourceInfo.index
                this.placementId?.let { map["placement"] = it }
                // Screen off takes precedence over a locked device, and "outer" covers a false
                // updateResumeTime. For example, a locked, secure device with the screen off gives
                // reason screen_off and code SO.
                if (!screenOn) {
                    map["reason"] = "screen_off"
                    errorCode = MaterialErrorCode.SO
                } else if (lockDevice) {
                    map["reason"] = "device_locked"
                    errorCode = MaterialErrorCode.DL
                } else {
                    map["reason"] = "outer"
                    errorCode = MaterialErrorCode.OS
                }
                map["session_id"] = ActivityMonitor.instance.listenerActivityName
                map["activity_session_index"] = ActivityMonitor.instance.listenerIndex
                // Only this blocked branch adds the monitor's extra fields; the sequence branch
                // does not.
                ActivityMonitor.instance.fillExtras(map)
                ArmadaManager.eventListener?.trackError("BLOCKED_REWARD", map)
            }
        } else {
            buildEventParams()
            close()
            val map = HashMap<String, Any>()
            map["ad_space"] = sourceInfo.index
            this.placementId?.let { map["placement"] = it }
            map["reason"] = "sequence"
            map["session_id"] = ActivityMonitor.instance.listenerActivityName
            map["activity_session_index"] = ActivityMonitor.instance.listenerIndex
            ArmadaManager.eventListener?.trackError("BLOCKED_REWARD", map)
            errorCode = MaterialErrorCode.SEQ
        }

        // Success marks the ad shown and counts the render. Failure reports the chosen code, with
        // an empty placement id when none is set.
        if (showOK) {
            showAd(false)
            reportRenderShow()
        } else {
            val map = HashMap<String, Any>()
            map["ad_space"] = sourceInfo.index
            map["error_code"] = errorCode!!.errorCode
            map["placement_id"] = this.placementId ?: ""
            ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", map)
        }

        return showOK
    }
}
