package com.android.fluyt.sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Process
import android.os.SystemClock
import app.prefs.SharedPrefs
import com.daltedex.library.core.AppHostUrlManager
import com.gardavio.android.armada.api.ArmadaSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ArmadaViewFactory
import com.gardavio.android.armada.api.AdService
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.NativeAdRenderer

@SuppressLint("StaticFieldLeak")
object SdkState {
    val instance: SdkState get() = this


    /**
     * Only this object may assign it. Factory methods that need it return null while it is null.
     */
    var context: Context? = null
        private set

    private var personalPrefs: SharedPrefs? = null

    init {
        HashSet<Any>()
        ArrayList<Any>()
        ArrayList<Any>()
        HashMap<Any, Any>()
    }

    var listenerRegistry: HashMap<Int, AdStateListener> = HashMap()
        private set
    var timerRegistry: HashMap<Int, Long> = HashMap()
        private set

    init {
        HashMap<Any, Any>()
    }

    var rendererFactory: NativeAdRenderer = AdMaterialFactory()
        private set
    var serviceRegistry: AdService = AdModuleRegistry()
        private set

    /** The ad service the app asks for its slots (the ad SDK once it is started). */
    val moduleRegistry: AdService
        get() = serviceRegistry

    fun moduleRegistry(): AdService = serviceRegistry

    /** The renderer that builds native ad views. */
    fun adFactory(): NativeAdRenderer = rendererFactory

    /**
     * The ad SDK is started: its service answers the app's slots and its renderer builds the
     * native views, instead of the empty ones.
     */
    @JvmStatic
    fun useSdk(service: AdService, renderer: NativeAdRenderer) {
        serviceRegistry = service
        rendererFactory = renderer
    }

    init {
        SystemClock.elapsedRealtime()
        Process.myPid()
    }

    @JvmStatic
    fun init(application: Application) {
        context = application
        System.currentTimeMillis()
        startAdSdk(application)
    }

    /**
     * Starts the ad SDK against the app's server (its config and event endpoints live there) and
     * hands the app's slots and native views to it. The host registers each slot's fetcher and
     * networks with ArmadaManager.registerSpace.
     */
    private fun startAdSdk(application: Application) {
        if (ArmadaManager.initialized) return
        try {
            val host = AppHostUrlManager.getCurrentHost().trimEnd('/')
            ArmadaManager.init(application, ArmadaSettings(host))
            useSdk(ArmadaManager.getInstance(), ArmadaViewFactory())
        } catch (e: Exception) {
            // Without its settings the SDK stays off and the empty service keeps answering.
            e.printStackTrace()
        }
    }

    fun onConsentChanged(level: Int) { }

    /**
     * The flag is stored as 1 or 0 before the renderer is told, so the saved value is already
     * written when the visibility call runs.
     */
    @JvmStatic
    fun setConsent(state: Boolean) {
        if (state) {
            saveConsentState(1) // save consent state
        } else {
            saveConsentState(0)
        }
        rendererFactory.setRootVisible(state)
    }

    /**
     * The prefs object is created on the first save and reused after that. The same key is written
     * every time.
     */
    private fun saveConsentState(state: Int) {
        if (personalPrefs == null) {
            personalPrefs = SharedPrefs("com.android.fluyt.fluyt_shared_prefs")
        }
        personalPrefs!!.addInt("personal_consent_state", state) // save state to shared prefs
    }
}
