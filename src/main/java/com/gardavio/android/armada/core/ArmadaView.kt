/*
 * Serves as the root container for a native ad: it watches touches and manages an optional shimmer
 * effect. Every touch first passes through a GestureDetector, which on a single tap reports the
 * tap position, as percentages of the view size, to ArmadaManager's event listener; dispatch then
 * continues normally. Attaching to the window calls attachShimmer, and detaching calls
 * detachShimmer. setMaterialViewStyle, setShimmerParam and setRootViewCached store the values that
 * attachShimmer and getAdRootView read. getAdRootView inflates the ad's layout for its placement
 * and can cache inflated roots by layout id.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.AdRootView
import com.gardavio.android.armada.api.MaterialViewStyle
import com.gardavio.android.armada.api.ShimmerParam
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.shimmer.ArmadaGleamView
import com.gardavio.android.armada.shimmer.GleamAnimator

class ArmadaView : FrameLayout, AdRootView {
    /**
     * Set from the style's isRounded; attachShimmer proceeds only when it is true.
     */
    private var mMaterialFlag = false
    private var mAd: NativeMaterial? = null
    private var mPlacement: NativeAdBinder? = null
    private var mContentView: View? = null
    private var mShimmerListener: GleamAnimator? = null
    /**
     * When true, getAdRootView reuses inflated roots from mRootViewHashMap.
     */
    private var rootViewCached = false
    private var shimmerParam: ShimmerParam? = null
    /**
     * Inflated root views keyed by layout id, one entry per layout, replaced by each new
     * inflation.
     */
    private val mRootViewHashMap by lazy { hashMapOf<Int, View>() }
    private val mGestureDetector = GestureDetector(object : GestureDetector.OnGestureListener {
        override fun onShowPress(e: MotionEvent) {
        }

        // Reports the tap position: x and y are divided by the view's width and height and scaled
        // to whole percentages, e.g. a tap at (150, 50) in a 300x200 view gives click_x 50 and
        // click_y 25. Nothing is sent without a positive size, an ad and a listener. Returns
        // false, so the tap is never consumed.
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            val touchViewWidth = width.toFloat()
            val touchViewHeight = height.toFloat()
            val ad = mAd
            if (touchViewWidth > 0 && touchViewHeight > 0 && ad != null) {
                ArmadaManager.eventListener?.let { listener ->
                    val clickX = event.x / touchViewWidth
                    val clickY = (event.y / touchViewHeight * 100).toInt()
                    val extra = hashMapOf<String, Any>()
                    extra["ad_space"] = ad.adSpace
                    extra["ad_type"] = ad.adType?.typeName ?: ""
                    extra["click_x"] = (clickX * 100).toInt()
                    extra["click_y"] = clickY
                    listener.trackError("CLICK_AREA_HDS", extra)
                }
            }
            return false
        }

        override fun onDown(e: MotionEvent): Boolean {
            return false
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return false
        }

        override fun onLongPress(e: MotionEvent) {
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return false
        }

    })

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initResources(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initResources(context)
    }

    /**
     * Resolves the listed colors and drawables, catching NotFoundException so a missing resource
     * only prints a stack trace instead of failing construction, then resets both flags.
     */
    private fun initResources(context: Context) {
        val resources = context.resources
        resources.apply {
            try {
                getColor(R.color.white_ad_text_color)
                getColor(R.color.white_ad_text_color)
                getColor(R.color.white_ad_cta_color)
                getDrawable(R.drawable.white_material_bg)
                getDrawable(R.drawable.white_material_cta_bg)
                getDrawable(R.drawable.material_tag_bg)
                getColor(R.color.material_tag_text_color)
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }
        mMaterialFlag = false
        rootViewCached = false
    }

    /**
     * The detector only observes; the event is still dispatched and its result returned unchanged.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        mGestureDetector.onTouchEvent(motionEvent)
        return super.dispatchTouchEvent(motionEvent)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachShimmer()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detachShimmer()
    }

    override fun getView(): View {
        return this
    }

    /**
     * Reads the style's properties inside a try block; of these, only isRounded is stored, as
     * mMaterialFlag, which attachShimmer requires.
     */
    override fun setMaterialViewStyle(style: MaterialViewStyle) {
        style.apply {
            try {
                titleColor
                descColor
                pressedBackground
                iconBackground
                background
                cornerRadius
                paddingRight
                paddingBottom
                paddingLeft
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
            mMaterialFlag = isRounded
            paddingTop
        }
    }

    override fun setRootViewCached(state: Boolean) {
        rootViewCached = state
    }

    override fun setShimmerParam(param: ShimmerParam) {
        shimmerParam = param
    }

    /**
     * Needs a content view containing cta_shimmer, a shimmer listener and mMaterialFlag. When a
     * shimmer param is set, its shimmerAlpha is applied to the shimmer view before attaching.
     */
    fun attachShimmer() {
        val lastNativeAd = mContentView?.findViewById<ArmadaGleamView>(R.id.cta_shimmer) ?: return
        if (mShimmerListener != null && mMaterialFlag) {
            val shimmerParam = shimmerParam
            shimmerParam?.let { lastNativeAd.alpha = it.shimmerAlpha }
            mShimmerListener?.attach(lastNativeAd)
        }
    }

    /**
     * Returns null unless both the ad and the placement are set. With caching on, it passes the
     * cached view for the layout id to inflateView for reuse and stores the result; otherwise it
     * inflates fresh with no view to reuse.
     */
    private fun getAdRootView(): View? {
        if (mAd == null || mPlacement == null) {
            return null
        }
        val ad = mAd!!
        val placement = mPlacement!!
        val rootView: View?
        if (rootViewCached && mAd != null && mPlacement != null) {
            val layoutId = ad.getLayoutId(placement)
            val cacheView = mRootViewHashMap[layoutId]
            // A cached view is detached from its old parent so inflateView can reuse it.
            if (cacheView != null && cacheView.parent != null) {
                (cacheView.parent as ViewGroup).removeView(cacheView)
            }
            rootView = ad.inflateView(context, placement, cacheView, this)
            // The result is detached again, so the method returns it without a parent.
            if (rootView != null && rootView.parent != null) {
                (rootView.parent as ViewGroup).removeView(rootView)
            }
            rootView?.let {
                mRootViewHashMap[layoutId] = it
            }
        } else if (mAd != null && mPlacement != null) {
            rootView = ad.inflateView(context, placement, null, this)
        } else {
            rootView = null
        }
        return rootView
    }

    fun detachShimmer() {
        mShimmerListener?.start()
    }
}
