/*
 * Manages the exit-screen ad material as a single shared object built on BaseMaterial. The slot
 * config is resolved lazily, from remote config or else a default popup slot, and kept until
 * setMaterial replaces it. show() flags the material as shown and sends statistics with a usage
 * map that records whether the popup material has been shown; onMaterialShown sets the same flag.
 * showDelayed posts a check on a shared Handler that requests a new ad only when none is
 * available, and requestMaterial cancels that pending check before it requests.
 */
package com.dorvitec.business.func.material.exit

import com.dorvitec.business.material.getMaterialManager
import android.os.Handler
import androidx.fragment.app.Fragment
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.material.BaseMaterial
import com.dorvitec.business.func.fluyt.BootCallbacks
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.InterstitialAd

class ExitMaterial private constructor() : BaseMaterial() {
    interface ExitFragmentProvider {
        fun createFragment(): Fragment
    }

    /**
     * Countdown length in ms that the exit progress page reads; only this class can change it.
     */
    var delayMillis: Long = 1500
        private set
    private var fragmentProvider: ExitFragmentProvider? = null

    override fun getUsageMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        map[materialTypeKey] = "exit"

        // ENTER material shown status
        if (wwkk.getMaterialManager().popupMaterial.isPopupShown()) {
            map["has_shown_enter"] = "1"
        } else {
            map["has_shown_enter"] = "0"
        }
        // Raw entries are copied last, so a raw value replaces type or has_shown_enter when the
        // keys collide.
        if (getRawUsageMap() != null) {
            map.putAll(getRawUsageMap()!!)
        }
        return map
    }

    override fun setUsageMap(value: HashMap<String, Any>) {
        super.setUsageMap(value)
    }

    private var slotConfig: RemoteConfig.AdSlotConfig? = null

    /**
     * Material info of exit
     *
     * @return the configured exit slot, or a default popup slot when exit material is not configured
     */
    override fun getMaterialInfo(): RemoteConfig.AdSlotConfig? {
            // Resolved only once, so later remote config changes are not seen until
            // setMaterial(null) clears the cached slot.
            if (slotConfig == null) {
                if (wwkk.getRemoteConfig().materialConfig?.exitAd != null) {
                    slotConfig = wwkk.getRemoteConfig().materialConfig?.exitAd
                } else {
                    val defaultConfig = RemoteConfig.AdSlotConfig()
                    defaultConfig.type = "popup"
                    slotConfig = defaultConfig
                }
            }
            return slotConfig
        }

    fun setMaterial(material: RemoteConfig.AdSlotConfig?) {
        slotConfig = material
    }

    val isShown: Boolean
        get() {
            return shown
        }

    val fragment: Fragment?
        get() {
            return if (fragmentProvider != null) {
                fragmentProvider!!.createFragment()
            } else null
        }

    fun show() {
        val materialInfo = getMaterialInfo()!!
        val davinciId = materialInfo.davinciId
        shown = true
        wwkk.getStatistics().trackMaterial(davinciId, getUsageMap())

        val placement = getPlacement()
        val sessionId = Utils.md5(
            wwkk.getSessionId() +
                    "recordFeaturePvOrShouldShow" +
                    System.currentTimeMillis()
        )

        // A second event with its own session id is sent only when the placement equals the
        // default placement; the id hashes the session id, a fixed text and the current time, so
        // two calls get different ids.
        if (BootCallbacks.getDefaultPlacement() == placement) {
            wwkk.getStatistics().trackMaterial(davinciId, getUsageMap(), sessionId)
        }
    }

    override fun onMaterialShown(popupMaterial: InterstitialAd) {
        super.onMaterialShown(popupMaterial)
        shown = true
    }

    override fun requestMaterial(requestFlags: Int) {
        // 保证不重复请求
        handler.removeCallbacks(hideRunnable)
        super.requestMaterial(requestFlags)
    }

    fun showDelayed(delayMillis: Long) {
        handler.postDelayed(hideRunnable, delayMillis)
    }

    private var shown = false
    private val hideRunnable = Runnable {
        if (!isAvailable()) {
            // ad is not cached, try to get new one
            checkAndRequestMaterial()
        }
    }

    companion object {
        /**
         * Handler() binds to the Looper of the thread that first initializes this companion
         * object.
         */
        private val handler = Handler()

        @Volatile
        private var instanceRef: ExitMaterial? = null

        @JvmStatic
        val instance: ExitMaterial = instanceRef ?: synchronized(this) {
            instanceRef ?: ExitMaterial().also { instanceRef = it }
        }
    }
}
