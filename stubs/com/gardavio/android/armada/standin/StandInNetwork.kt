/*
 * Stand-in for the ad networks the armada SDK loads ads from. Their SDKs, and the adapters that
 * wrap them for the SDK, are outside services and not part of this tree. This is one plain
 * network, "standin": it answers every load at once with ads built from the request (ad space,
 * placement id, format). Its show calls put the ad on screen in a dialog and report clicks, the
 * close and, for rewarded ads, the reward back to the SDK. Caching, rendering, show checks, events
 * and caps all stay the SDK's own code.
 */
package com.gardavio.android.armada.standin

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.gardavio.android.armada.api.AdApiConstants
import com.gardavio.android.armada.api.AdLoader
import com.gardavio.android.armada.api.BidExtraInfo
import com.gardavio.android.armada.api.AdSize
import com.gardavio.android.armada.core.BaseAdMaterial
import com.gardavio.android.armada.core.InterstitialMaterial
import com.gardavio.android.armada.core.NativeMaterial
import com.gardavio.android.armada.core.RewardedMaterial
import com.gardavio.android.armada.core.StripMaterial as StripAd
import com.gardavio.android.armada.impl.AdNetworkAdapter
import com.gardavio.android.armada.impl.BannerAdHandler
import com.gardavio.android.armada.impl.InterstitialAdHandler
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.StripMaterial
import com.gardavio.android.armada.impl.ViewAdHandler
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import java.lang.ref.WeakReference

/** The network itself: it starts on init and runs everywhere. */
object StandInNetwork : AdNetworkAdapter {
    const val NAME = "standin"

    @Volatile
    private var initialized = false

    // follows the app's activities from when the app names its first slot, before any screen of it is in front
    init { FrontActivity.watch() }

    override fun getName(): String = NAME

    override fun getVersion(): String = "1"

    override fun isSupported(context: Context): Boolean = true

    override fun isInitialized(): Boolean = initialized

    override fun init(context: Context) {
        initialized = true
    }

    /** Native ads (loader type 3). */
    @JvmField
    val NATIVE = StandInSource(3)

    /** Interstitial ads (loader type 2). */
    @JvmField
    val INTERSTITIAL = StandInSource(2)

    /** Rewarded video ads (loader type 4). */
    @JvmField
    val REWARDED = StandInSource(4)

    /** Banner (strip) ads (loader type 1). */
    @JvmField
    val BANNER = StandInSource(1)
}

/**
 * The network as an ad source of one format; the ad config names it by its type "standin".
 */
class StandInSource(private val format: Int) : AdLoader {
    override fun isEnabled(): Boolean = true

    override fun isCached(): Boolean = true

    override fun isBidding(): Boolean = false

    override fun getTypeName(): String = StandInNetwork.NAME

    override fun getPriority(): Int = 0

    override fun loaderType(): Int = format

    override fun getAdConfig(): AdNetworkAdapter = StandInNetwork

    override fun loadAd(adSpace: Int, unitId: String, adSize: AdSize?, bidExtraInfo: BidExtraInfo?): LoadImpl =
        StandInLoad(this, format, adSpace, unitId)
}

/** One load: count ads of the format, built from the request, handed straight to the loader. */
class StandInLoad(
    private val source: StandInSource,
    private val format: Int,
    private val adSpace: Int,
    private val unitId: String
) : LoadImpl() {

    override val adUnit: AdLoader
        get() = source

    override fun resolveMaxAttempts(): Int = 1

    /** The loader passes the number of ads it wants as the second argument. */
    override fun doLoad(context: Context, retryCount: Int) {
        FrontActivity.watch()
        val config = ArmadaManager.getInstance().getAdSource(adSpace)?.sourceInfo ?: AdConfig(adSpace)
        val ads = ArrayList<BaseAdMaterial>()
        for (n in 1..Math.max(1, retryCount)) {
            val tag = "$unitId #$n"
            ads.add(
                when (format) {
                    2 -> InterstitialMaterial(config, StandInInterstitial(tag), 0L, 0)
                    4 -> RewardedMaterial(config, StandInRewarded(tag), 0L, 0)
                    1 -> StripAd(config, StandInBanner(tag), 0L, 0)
                    else -> NativeMaterial(config, StandInNative(tag), 0L, 0)
                }
            )
        }
        callback?.onAdLoaded(ads)
    }
}

/** A native ad: texts and picture addresses from the request; a click on its view is reported. */
class StandInNative(private val tag: String) : StripMaterial() {
    override val label: String get() = "Stand-in ad $tag"
    override val description: String get() = "An ad of the stand-in network for $tag"
    override val callToAction: String get() = "Open"
    override val iconUrl: String? get() = null
    override val coverUrl: String? get() = null
    override val maxPieces: Int get() = 1

    override fun onStart() {}

    override fun canRender(context: Context, container: View): Boolean {
        container.setOnClickListener { material?.onAdClicked() }
        return true
    }

    override fun recycle() {}
}

/** The activity in front: a network shows its full-screen ad there when the SDK hands it no activity. */
private object FrontActivity : Application.ActivityLifecycleCallbacks {
    private var app: Application? = null
    var current: WeakReference<Activity>? = null

    /** The app is the SDK's: the context a loader hands the network is its own application context. */
    fun watch() {
        val application = ArmadaManager.appContext as? Application ?: return
        if (app !== application) {
            app = application
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityResumed(activity: Activity) { current = WeakReference(activity) }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** Shows a full-screen ad as a dialog over the activity; clicks and the close go back to the ad. */
private fun showAdDialog(context: Context?, text: String, ad: () -> BaseAdMaterial?, onClosed: () -> Unit): Boolean {
    val activity = context as? Activity ?: FrontActivity.current?.get() ?: return false
    if (activity.isFinishing) return false
    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val content = TextView(activity).apply {
        this.text = text
        setOnClickListener { ad()?.onAdClicked() }
    }
    val close = TextView(activity).apply {
        this.text = "×"
        setOnClickListener { dialog.dismiss() }
    }
    body.addView(close)
    body.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    dialog.setContentView(body)
    dialog.setOnDismissListener { onClosed() }
    dialog.show()
    return true
}

class StandInInterstitial(private val tag: String) : InterstitialAdHandler() {
    override val maxPieces: Int get() = 1
    override fun onStart() {}
    override fun show(context: Context?, scene: String?): Boolean =
        showAdDialog(context, "Stand-in interstitial $tag", { material }) { material?.close() }
}

/** A rewarded video: watched once it is closed after showing, which earns the reward. */
class StandInRewarded(private val tag: String) : BannerAdHandler() {
    override val maxPieces: Int get() = 1
    override fun onStart() {}
    override fun show(context: Context?, scene: String?): Boolean =
        showAdDialog(context, "Stand-in rewarded video $tag", { material }) {
            (material as? RewardedMaterial)?.notifyReward(1f, "standin_reward")
            material?.close()
        }
}

/** A banner that puts a line of text into the app's container. */
class StandInBanner(private val tag: String) : ViewAdHandler() {
    private var view: TextView? = null
    override val maxPieces: Int get() = 1
    override fun onStart() {}
    override fun getAdView(): View? = view

    override fun attach(viewParent: ViewGroup?, lytParent: ViewGroup, index: Int, constants: AdApiConstants?): Boolean {
        val text = TextView(lytParent.context).apply {
            text = "Stand-in banner $tag"
            setOnClickListener { material?.onAdClicked() }
        }
        view = text
        lytParent.addView(text)
        return true
    }
}
