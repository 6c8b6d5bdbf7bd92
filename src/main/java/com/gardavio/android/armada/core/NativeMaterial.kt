/*
 * Turns a native ad from a StripMaterial strategy into on-screen views and tracks where they
 * appear. Text, icon and cover come from the strategy. inflateView inflates or reuses a layout and
 * bindTemplate fills it, while buildAdView checks the ad-choice, opt-out and brand-logo slots and
 * lets the strategy bind the views. registerView ties the view to its activity: on first attach
 * the activity hash is found by walking up the view tree, and shouldCountImpression compares later
 * activity events with that hash.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.AdTypes
import com.gardavio.android.armada.api.LoadFlags
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.cache.ImageTargetRegistry
import com.gardavio.android.armada.cache.MaterialImageType
import com.gardavio.android.armada.impl.AdContainer
import com.gardavio.android.armada.impl.AdStrategy
import com.gardavio.android.armada.impl.StripMaterial
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ActivityTracker
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.AdConfigStore as FBStore
import com.gardavio.android.armada.utility.SSPInfo

open class NativeMaterial(
    sourceInfo: AdConfig,
    materialImpl: AdStrategy,
    loadTime: Long,
    configId: Int
) : BaseAdMaterial(sourceInfo, materialImpl, loadTime, configId), NativeAdData {

    companion object {
        /**
         * Call-to-action text longer than this is cut, so a 20-character label keeps its first 13
         * characters.
         */
        private const val CTA_TEXT_MAX_LENGTH = 13

        /**
         * Stores the hash of the activity the ad view is shown in; 0 means none has been found
         * yet, and shouldCountImpression never matches 0.
         */
        @JvmStatic
        fun setActivityHash(material: NativeMaterial, activityHash: Int) {
            material.activityHash = activityHash
        }

        /**
         * Unregisters this ad's image targets from ImageTargetRegistry; destroy posts this to the
         * main thread.
         */
        private fun reloadMaterial(material: NativeMaterial) {
            ImageTargetRegistry.removeForAd(material)
        }
    }

    /**
     * Views registered as clickable outside debug mode; the list is empty until it is assigned.
     */
    var mElements: List<MaterialViewElement> = ArrayList()
    /**
     * Set only when the strategy is a StripMaterial. When it is null, the text getters and both
     * URLs return null and the aspect ratio falls back to a fixed default.
     */
    private var impl: StripMaterial? = null
    private var activityHash: Int = 0

    init {
        if (materialImpl is StripMaterial) {
            this.impl = materialImpl
        }
    }

    /**
     * True when the ad type is the no-register type; registerView then skips click registration.
     */
    private fun reportAdClose(): Boolean {
        return adType == AdTypes.getNoRegisterType()
    }

    /**
     * Builds a new MaterialViewHelper around the strategy on every call, or returns null when
     * there is no strategy.
     */
    private fun reportAdShown(): MaterialViewHelper? {
        return if (impl != null) MaterialViewHelper(impl!!) else null
    }

    /**
     * In debug mode the element list from AdConfigStore replaces this material's own list.
     */
    fun buildEventParams(): List<MaterialViewElement> {
        return if (FBStore.isDebugMode) {
            FBStore.elements
        } else mElements
    }

    fun buildSimpleParams(): Float {
        return if (impl != null) impl!!.aspectRatio else 0.8333333f
    }

    /**
     * Returns the strategy's cover URL; loadImage and contentId both read it.
     */
    open val effectiveEcpm: String?
        get() = if (impl != null) impl!!.coverUrl else null

    open val iconUrl: String?
        get() = if (impl != null) impl!!.iconUrl else null

    /**
     * Image target removal is posted to the main looper, so it runs after destroy returns. A
     * failing helper release is only logged, so super.destroy still runs.
     */
    override fun destroy() {
        Handler(Looper.getMainLooper()).post { reloadMaterial(this) }
        try {
            reportAdShown()?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.destroy()
    }

    override fun getDescription(): String? = if (impl != null) impl!!.description else null

    override fun getTitle(): String? = if (impl != null) impl!!.label else null

    override fun hasIcon(): Boolean {
        return !TextUtils.isEmpty(iconUrl)
    }

    override val viewHash: Int
        get() = activityHash

    /**
     * Derived from the title and the cover URL by DeviceUtils.md5OfJoined; either value may be
     * null.
     */
    override val contentId: String?
        get() = DeviceUtils.md5OfJoined(getTitle(), effectiveEcpm)

    /**
     * An empty or null icon URL hides the view; otherwise the registry loads the URL into it as an
     * icon image.
     */
    override fun loadIcon(imageView: ImageView) {
        val cover = iconUrl
        if (!TextUtils.isEmpty(cover) && cover != null) {
            ImageTargetRegistry.register(this, imageView, cover, MaterialImageType.Ic)
        } else {
            imageView.visibility = View.GONE
        }
    }

    override fun getCallToAction(): String? = if (impl != null) impl!!.callToAction else null

    /**
     * Unlike loadIcon, an empty cover URL leaves the view untouched rather than hiding it.
     */
    open fun loadImage(imageView: ImageView) {
        val cover = effectiveEcpm
        if (cover != null && !TextUtils.isEmpty(cover)) {
            ImageTargetRegistry.register(this, imageView, cover, MaterialImageType.Bn)
        }
    }

    /** The built ad view goes on screen: its viewability is measured from now on. */
    fun prepareView(view: View) {
        startOmSession(view)
    }

    /**
     * Subclasses may choose another layout; inflateView inflates whatever this returns.
     */
    open fun getLayoutId(adTemplate: NativeAdBinder): Int {
        return adTemplate.layoutId
    }

    /**
     * The attach listener goes on first so that the activity hash is found when the view reaches a
     * window. Click views are then registered with a fresh helper unless the ad type is the
     * no-register type, and impression tracking starts last.
     */
    open fun registerView(context: Context, view: View, adTemplate: AdViewProvider?) {
        trackAttachedActivity(view)

        if (!reportAdClose()) {
            val helper = reportAdShown()
            helper?.registerClickView(context, view, adTemplate, buildEventParams())
        }

        startImpressionTracking()
    }

    /**
     * Registers the view before filling it. A view missing from the template is skipped, and each
     * view that is present is filled from the ad.
     */
    protected open fun bindTemplate(context: Context, adTemplate: NativeAdBinder, viewGroup: View) {
        registerView(context, viewGroup, adTemplate)

        val title = adTemplate.getTitleView(viewGroup)
        if (title != null) {
            if (!TextUtils.isEmpty(getTitle())) {
                // The title may carry HTML; if parsing throws, the raw title is shown instead.
                try {
                    title.text = Html.fromHtml(getTitle())
                } catch (e: Exception) {
                    title.text = getTitle()
                }

            } else {
                // An empty title clears any old text but leaves the view visible.
                title.text = null
            }
        }

        val icon = adTemplate.getIconView(viewGroup)
        if (icon != null) {
            loadIcon(icon)
        }

        // The ad tag is shown only when there is an icon URL.
        val tag = viewGroup.findViewById<View>(R.id.keyboard_banner_ad_tag)
        if (tag != null) {
            if (hasIcon()) {
                tag.visibility = View.VISIBLE
            } else {
                tag.visibility = View.GONE
            }
        }

        val description = adTemplate.getDescriptionView(viewGroup)
        val descriptionText = getDescription()

        if (description != null) {
            // An empty description hides the view; otherwise its HTML is rendered, with no
            // fallback if parsing fails.
            if (TextUtils.isEmpty(descriptionText)) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = Html.fromHtml(descriptionText)
            }
        }

        val cta = adTemplate.getCTAView(viewGroup)
        val ctaTextView = adTemplate.getCTATextView(viewGroup)
        var text = getCallToAction()
        // An empty call-to-action leaves both views as they were. When the template has both
        // views, the separate text view is used instead of the CTA view.
        if (!TextUtils.isEmpty(text)) {
            if (text!!.length > CTA_TEXT_MAX_LENGTH) {
                text = text.substring(0, CTA_TEXT_MAX_LENGTH)
            }
            if (ctaTextView == null) {
                if (cta != null) {
                    cta.text = text
                }
            } else {
                ctaTextView.text = text
            }
        }

    }

    /**
     * Two separate checks. When the home activity hash equals this ad's activity hash and an
     * observer exists, the impression is marked as seen from home and saved. The return value is
     * true only when the destroyed activity is the one holding the ad, and a zero hash never
     * matches.
     */
    override fun shouldCountImpression(status: ActivityTracker.Status): Boolean {
        val observer = impressionObserver
        val shown =
            status.homeActivityHash != 0 && status.homeActivityHash == viewHash && observer != null
        if (shown) {
            observer!!.impression.home = true
            ImpressionStore.instance.save(observer.impression)
        }

        return status.destroyActivityHash != 0 && status.destroyActivityHash == viewHash
    }

    override fun buildSspInfo(code: Int): SSPInfo {
        val sspInfo = super.buildSspInfo(code)
        // Ad-choice ads are reported without title and description.
        if (adType != AdTypes.getAdChoiceType()) {
            sspInfo.title = getTitle()
            sspInfo.description = getDescription()
        }
        return sspInfo
    }

    /**
     * A non-null oldView is rebound instead of inflated. New views are inflated with attachToRoot
     * false, so the caller must add them to adParent.
     */
    fun inflateView(context: Context, adTemplate: NativeAdBinder, oldView: View?, adParent: ViewGroup): View {
        var adView = oldView
        if (adView == null) {
            adView = LayoutInflater.from(context).inflate(getLayoutId(adTemplate), adParent, false)
        }

        bindTemplate(context, adTemplate, adView!!)
        return adView
    }

    /**
     * Counts a show, passes the view to any loading task, then requires three slots in nesting
     * order: ad choice, opt-out icon, brand logo. Each slot is shown and handed to the strategy
     * only when the ad type matches it; otherwise it is hidden. A missing slot tracks an
     * AD_SHOW_FAIL event naming that slot and throws IllegalStateException. Returns the strategy's
     * bound view, or null when there is no strategy.
     */
    open fun buildAdView(adView: View, adTemplate: AdViewProvider): View? {
        reportShow()
        val task = loadingTask
        var myView: View? = null

        if (task != null) {
            task.onAdClick(adView)
        }

        val adChoiceView = adTemplate.getAdChoiceView(adView)
        if (adChoiceView != null) {
            if (adType == AdTypes.getAdChoiceType()) {
                adChoiceView.visibility = View.VISIBLE
                impl?.onViewReady(adChoiceView)
            } else {
                adChoiceView.visibility = View.GONE
            }

            val optIconView = adTemplate.getOptIconView(adView)
            if (optIconView != null) {
                if (adType == AdTypes.getOptOutType()) {
                    optIconView.visibility = View.VISIBLE
                    impl?.onViewReady(optIconView)
                } else {
                    optIconView.visibility = View.GONE
                }

                val flurryLogoView = adTemplate.getFlurryBrandLogo(adView)
                if (flurryLogoView != null) {
                    if (adType == AdTypes.getFlurryType()) {
                        flurryLogoView.visibility = View.VISIBLE
                        impl?.onViewReady(flurryLogoView)
                    } else {
                        flurryLogoView.visibility = View.GONE
                    }

                    if (impl != null) {
                        myView = impl!!.bindMaterialView(
                            adView,
                            adTemplate.getTitleView(adView),
                            adTemplate.getIconView(adView),
                            adTemplate.getMediaView(adView),
                            adTemplate.getDescriptionView(adView),
                            adTemplate.getCTAView(adView)
                        )
                        // The render is counted only when the strategy produced a view.
                        if (myView != null) {
                            reportRenderShow()
                        }
                    }

                    return myView
                }

                val map = HashMap<String, Any>()
                map["ad_space"] = sourceInfo.index
                map["error_code"] = MaterialErrorCode.IT.errorCode
                map["error_msg"] = "NO_FLURRY_LOGO"
                map["placement_id"] = placementId ?: ""
                ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", map)
                throw IllegalStateException("no flurry brand logo")
            }

            val map = HashMap<String, Any>()
            map["ad_space"] = sourceInfo.index
            map["error_code"] = MaterialErrorCode.IT.errorCode
            map["error_msg"] = "NO_OPT_OUT_ICON"
            map["placement_id"] = placementId ?: ""
            ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", map)
            throw IllegalStateException("no opt-out icon")
        }

        val map = HashMap<String, Any>()
        map["ad_space"] = sourceInfo.index
        map["error_code"] = MaterialErrorCode.IT.errorCode
        map["error_msg"] = "NO_AD_CHOICE"
        map["placement_id"] = placementId ?: ""
        ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", map)
        throw IllegalStateException("no ad choice")
    }

    /**
     * The strategy's own style comes first. Without one, an actionFlag equal to LoadFlags flagOn
     * selects a loading view, and any other value selects the plain image holder.
     */
    open fun createViewHolder(context: Context, actionFlag: Int): AdContainer? {
        var holder: AdContainer? = if (impl != null) impl!!.createStyle(context) else null
        if (holder == null) {
            if (actionFlag == LoadFlags.INSTANCE.flagOn) {
                holder = LoadingMaterialView(context, this)
            } else {
                holder = createDefaultHolder(context)
            }
        }
        return holder
    }

    protected fun createDefaultHolder(context: Context): AdContainer {
        return NativeIconHolder(context, this)
    }

    /**
     * Fallback holder: one center-cropped ImageView that always reports ready, and render loads
     * the cover URL into it.
     */
    private inner class NativeIconHolder(context: Context, private val owner: NativeMaterial) : AdContainer {

        private val imageView: ImageView

        init {
            imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        override fun getView(): View {
            return imageView
        }

        override fun isReady(): Boolean {
            return true
        }

        override fun render() {
            owner.loadImage(imageView)
        }
    }

    /**
     * Fires once: the listener removes itself after the first attach, so later reattaching the
     * view does not update the hash.
     */
    private fun trackAttachedActivity(view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

            // Checks the context and at most one level of ContextWrapper unwrapping; a deeper
            // wrapper yields 0.
            private fun findActivityHash(context1: Context?): Int {
                var context = context1
                if (context is Activity) {
                    return context.hashCode()
                } else {
                    if (context is ContextWrapper) {
                        context = context.baseContext
                    }

                    if (context is Activity) {
                        return context.hashCode()
                    }
                }

                return 0
            }

            // Resets the hash, then climbs from the view through its View parents until a hash is
            // found or the tree ends. For example, if the view's own context yields 0, its
            // parent's context is tried next, and so on up to the root.
            override fun onViewAttachedToWindow(v: View) {
                setActivityHash(this@NativeMaterial, 0)

                // Walk up the view tree until an Activity hash is found
                var view: View? = v
                while (viewHash == 0 && view != null) {
                    val curContext = view.context

                    if (curContext != null) {
                        val hash = findActivityHash(curContext)
                        if (hash != -1) {
                            setActivityHash(this@NativeMaterial, hash)
                        }
                    }

                    if (view.getParent() != null && view.getParent() is View) {
                        view = view.getParent() as View
                    } else {
                        break
                    }
                }

                v.removeOnAttachStateChangeListener(this)
                // A valid impression is reported only when an activity was found and an observer
                // exists.
                if (viewHash != 0 && impressionObserver != null) {
                    reportValidImpression()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

}
