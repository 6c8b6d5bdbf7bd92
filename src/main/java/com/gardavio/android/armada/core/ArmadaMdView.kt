/*
 * Hosts a native ad's media view inside a ViewGroup that sizes it to the ad's own ratio and, when
 * a corner radius is set, draws itself with rounded corners. setNativeAd builds the children in
 * z-order: a loading image at the bottom, then the ad's view, then a full-size layout holding the
 * hidden ad-choice icon. onMeasure derives a missing dimension from aspectRatio and writes exact
 * sizes into each child's layout params before measureChildren, and onLayout repeats the same fit
 * to centre the ad view. fitType 0 fits the ad inside the bounds; any other value fills them and
 * lets clipChildren crop the overflow. The corner, fit and style setters only store values, which
 * take effect at the next measure, draw or setNativeAd call.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.AdMaterialView
import com.gardavio.android.armada.api.LoadFlags
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.cache.ImageTargetRegistry
import com.gardavio.android.armada.impl.AdContainer

/**
 * @Description: MaterialView
 */
class ArmadaMdView : ViewGroup, AdMaterialView {

    /**
     * Corner radius in pixels; a value of zero or less keeps draw on the plain path. Each flag
     * below marks one corner as rounded, and an unflagged corner is filled square in the mask.
     */
    private var cornerRadius = 0f
    private var cornerOnLeftTop = false
    private var cornerOnRightTop = false
    private var cornerOnLeftBottom = false
    private var cornerOnRightBottom = false

    /**
     * Holder returned by createViewHolder; its isReady gates the rounded drawing path, together
     * with a non-null mAdView.
     */
    private var mAd: AdContainer? = null
    private var mAdView: View? = null
    private var mLoadingView: ArmadaLoadingView? = null
    private var mAdTagLayout: RelativeLayout? = null

    /**
     * Offscreen buffers for drawRoundedContent, reused across frames while the view size stays the
     * same.
     */
    private var contentBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null

    /**
     * aspectRatio is width over height and drives onMeasure; adRatio is the ad's height over width
     * and drives the fit. setEmbeddedMaterial passes 1 / adRatio as aspectRatio, e.g. adRatio 0.5
     * gives 2.
     */
    private var aspectRatio = 1.9f
    private var adRatio = 0.5f

    /**
     * 0 fits the whole ad inside the view; any other value fills the view and crops the overflow.
     */
    private var fitType = 1
    /**
     * Passed to createViewHolder when setNativeAd builds the ad's view.
     */
    private var mediaStyle = LoadFlags.INSTANCE.flagOff

    /**
     * Handed to the loading view that setNativeAd creates.
     */
    private var needAnimation = true

    /**
     * Created once and reused; setupAdTag moves it into each new tag layout.
     */
    private val adTagView: ImageView by lazy { ImageView(context) }

    constructor(context: Context) : super(context) {
        // ViewGroups skip drawing by default; clearing this flag makes draw run, so corners can be
        // rounded.
        setWillNotDraw(false)
        clipChildren = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setWillNotDraw(false)
        readAttributes(context, attrs)
        clipChildren = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)
        clipChildren = true
        readAttributes(context, attrs)
    }

    /**
     * Reads corner and fit settings from XML. A media style equal to flagOn forces fitType 0, so
     * the ad is fitted rather than cropped. The typed array is recycled before returning.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdView).run {
            cornerRadius = getDimension(R.styleable.ArmadaMdView_fluytCornerRadius, 0f)
            cornerOnLeftTop = getBoolean(R.styleable.ArmadaMdView_fluytCornerOnLeftTop, false)
            cornerOnRightTop = getBoolean(R.styleable.ArmadaMdView_fluytCornerOnRightTop, false)
            cornerOnLeftBottom = getBoolean(R.styleable.ArmadaMdView_fluytCornerOnLeftBottom, false)
            cornerOnRightBottom =
                getBoolean(R.styleable.ArmadaMdView_fluytCornerOnRightBottom, false)
            fitType = getInt(R.styleable.ArmadaMdView_sdkFitType, 1)
            mediaStyle = getInt(R.styleable.ArmadaMdView_sdkMediaStyle, LoadFlags.INSTANCE.flagOff)
            if (mediaStyle == LoadFlags.INSTANCE.flagOn) {
                fitType = 0
            }
            recycle()
        }
    }

    /**
     * Rounded drawing needs an ad view, a ready ad and a positive radius; otherwise the normal
     * draw runs. Any exception from either path is printed and that frame is skipped.
     */
    override fun draw(canvas: Canvas) {
        try {
            if (mAdView != null && mAd?.isReady() == true && cornerRadius > 0) {
                drawRoundedContent(canvas)
            } else {
                super.draw(canvas)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Exposes the ad-choice icon, which setupAdTag leaves GONE, so callers can show it.
     */
    fun getAdChoiceView(): View {
        return adTagView
    }

    /**
     * Lays the loading view and the tag layout over the full bounds, then sizes the ad view to
     * adRatio and centres it. Example with adRatio 0.5 and a 400x300 view: the ratio 0.75 exceeds
     * 0.5, so with fitType 1 the ad becomes 600x300 at left -100 and is cropped, while with
     * fitType 0 it becomes 400x200 at top 50.
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var parentLeft = 0
        var parentTop = 0
        var parentRight = right - left
        var parentBottom = bottom - top
        val parentWidth = parentRight - parentLeft
        val parentHeight = parentBottom - parentTop

        mLoadingView?.layout(
            (parentLeft + 0), (parentTop + 0), parentRight, parentBottom
        )
        mAdTagLayout?.layout(
            (parentLeft + 0), (parentTop + 0), parentRight, parentBottom
        )
        var width: Int
        var height: Int
        height = parentHeight - 0
        width = parentWidth - 0
        // When one side is zero, it is derived from the other through adRatio.
        if (width > 0 && height <= 0) {
            height = (width.toFloat() * adRatio).toInt()
        } else if (height > 0 && width <= 0) {
            width = (height.toFloat() / adRatio).toInt()
        }

        if (width > 0 && height > 0) {
            val materialRatio = height.toFloat() / width
            if (materialRatio > adRatio && fitType != 0 || materialRatio <= adRatio && fitType == 0) {
                width = (height.toFloat() / adRatio).toInt()
            } else {
                height = (width.toFloat() * adRatio).toInt()
            }
        }
        mAdView?.apply {
            parentLeft += (parentWidth - width) / 2
            parentTop += (parentHeight - height) / 2
            parentRight = parentLeft + width
            parentBottom = parentTop + height
            this.layout(parentLeft, parentTop, parentRight, parentBottom)
        }
    }

    /**
     * Only EXACTLY dimensions are kept. Other dimensions become 0 and, when the other side is
     * known, are derived from aspectRatio; e.g. an exact width of 400 with aspectRatio 2 gives a
     * height of 200. When neither side is exact, the view measures 0x0.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = 0
        }
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            width = 0
        }
        if (width > 0 && height == 0) {
            height = (width.toFloat() / aspectRatio).toInt()
        } else if (height > 0 && width == 0) {
            width = (height.toFloat() * aspectRatio).toInt()
        }
        // Children get exact sizes through their layout params, which measureChildren below turns
        // into EXACTLY specs, so these calls must stay before it.
        applyLayoutSize(mLoadingView, width, height)
        applyLayoutSize(mAdTagLayout, width, height)
        // Fit the ad view into the measured size, keeping the ad's ratio
        var adWidth = width
        var adHeight = height
        // Same fit rule as onLayout, written with the branches swapped, so both compute the same
        // ad size.
        if (width > 0 && height > 0) {
            val materialRatio = height.toFloat() / width
            if (materialRatio > adRatio && fitType == 0 || materialRatio <= adRatio && fitType != 0) {
                adHeight = (width * adRatio).toInt()
            } else {
                adWidth = (height / adRatio).toInt()
            }
        }
        applyLayoutSize(mAdView, adWidth, adHeight)

        // Replaces the size that super.onMeasure recorded.
        setMeasuredDimension(width, height)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Only stores the values; they apply on the next draw, and a radius of zero or less disables
     * rounding.
     */
    override fun setCorners(
        radius: Float,
        onLeftTop: Boolean,
        onRightTop: Boolean,
        onLeftBottom: Boolean,
        onRightBottom: Boolean
    ) {
        cornerRadius = radius
        cornerOnLeftTop = onLeftTop
        cornerOnRightTop = onRightTop
        cornerOnLeftBottom = onLeftBottom
        cornerOnRightBottom = onRightBottom
    }

    /**
     * StripEmbeddedMaterial and unmatched types are ignored. A delegate is first turned into a
     * NativeMaterial through buildEventParams. In both cases aspectRatio is the inverse of
     * buildSimpleParams.
     */
    override fun setEmbeddedMaterial(ad: NativeAdData) {
        if (ad !is StripEmbeddedMaterial) {
            when (ad) {
                is NativeMaterial -> {
                    setNativeAd(
                        ad,
                        1 / ad.buildSimpleParams()
                    )
                }
                is EmbeddedMaterialDelegate -> {
                    val mat = ad.buildEventParams()
                    setNativeAd(
                        mat, 1 / mat.buildSimpleParams()
                    )
                }
            }
        }
    }

    /**
     * Read by the next onMeasure and onLayout.
     */
    override fun setFitType(fitType: Int) {
        this.fitType = fitType
    }

    /**
     * Used only when setNativeAd creates the view holder, so it must be set before that call;
     * unlike the XML attribute, it does not change fitType.
     */
    override fun setMediaStyle(mediaStyle: Int) {
        this.mediaStyle = mediaStyle
    }

    /**
     * Rebuilds all children for a new ad. mAdView is cleared first, so it stays null if
     * createViewHolder or getView returns null, which keeps draw on the plain path.
     */
    fun setNativeAd(ad: NativeMaterial, ratio: Float) {
        removeAllViews()
        aspectRatio = ratio
        adRatio = ad.buildSimpleParams()
        mAdView = null
        mAd = ad.createViewHolder(context, mediaStyle)?.apply {
            mAdView = getView()?.apply { render() }
        }
        mLoadingView = ArmadaLoadingView(context).apply {
            setNeedAnimation(needAnimation)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }.also {
            addView(it)
        }
        // A view can have only one parent, so the ad view is detached from any earlier container
        // before it is added above the loading view.
        mAdView?.let {
            if (it.parent != null) {
                val parent = it.parent
                (parent as ViewGroup).removeView(it)
            }
            addView(it)
        }
        // Added last, so the tag layout and its icon sit above the ad view.
        setupAdTag()

        // The ad's effectiveEcpm string, when non-empty, is registered as the image url for the
        // loading view.
        val placeId = ad.effectiveEcpm
        if (!TextUtils.isEmpty(placeId) && placeId != null) {
            ImageTargetRegistry.registerDefault(
                ad = ad,
                imageView = mLoadingView!!,
                url = placeId
            )
        }
        // The children changed, so size and position must be recomputed.
        requestLayout()
    }

    /**
     * Takes effect for the loading view created by the next setNativeAd.
     */
    fun setNeedAnimation(needAnimation: Boolean) {
        this.needAnimation = needAnimation
    }

    private fun setupAdTag() {
        mAdTagLayout = RelativeLayout(context)
        addView(mAdTagLayout)
        val res = resources
        adTagView.setImageDrawable(res.getDrawable(R.drawable.ad_choice))
        val adTagSize = res.getDimensionPixelSize(R.dimen.facebook_ad_choice_size)
        val lp = RelativeLayout.LayoutParams(adTagSize, adTagSize).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            rightMargin = res.getDimensionPixelSize(R.dimen.ad_choice_margin)
            topMargin = res.getDimensionPixelSize(R.dimen.ad_choice_margin)
        }
        // The shared icon may still sit inside an earlier tag layout that removeAllViews dropped,
        // so it is detached before being added here.
        adTagView.layoutParams = lp
        (adTagView.parent as? ViewGroup)?.removeView(adTagView)
        mAdTagLayout?.addView(adTagView)
        // Stays hidden until a caller shows it through getAdChoiceView.
        adTagView.visibility = View.GONE
    }

    /**
     * Renders the view into contentBitmap and paints an opaque rounded-rect mask on maskBitmap. It
     * then squares off the unflagged corners and composites the content with SRC_IN, so the
     * content survives only where the mask is opaque. Returns without drawing when the view has no
     * size.
     */
    private fun drawRoundedContent(canvas: Canvas) {
        val width = width
        val height = height
        if (width <= 0 || height <= 0) return
        // Both bitmaps are allocated at the view's size and allocated again when that size changes.
        if (contentBitmap == null || contentBitmap?.width != width || contentBitmap?.height != height) {
            contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        if (maskBitmap == null || maskBitmap?.width != width || maskBitmap?.height != height) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }

        val videoBitmap = contentBitmap
        val maskBitmap = maskBitmap
        if (videoBitmap == null || maskBitmap == null) return

        Canvas(maskBitmap).apply {
            //Draw content to the bitmap
            val bc = Canvas(videoBitmap)
            // super.draw renders the normal view, children included, into the offscreen bitmap
            // instead of onto the screen.
            super.draw(bc)

            //Create paint
            val mask = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
            }
            // draw the round rect as the mask to the canvas
            this.drawRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                cornerRadius,
                cornerRadius,
                mask
            )

            //Set up the square corners
            if (!cornerOnLeftTop) {
                // Filling a radius-sized square over a corner makes that corner square again.
                this.drawRect(Rect(0, 0, cornerRadius.toInt(), cornerRadius.toInt()), mask)
            }
            if (!cornerOnRightTop) {
                this.drawRect(
                    Rect((width - cornerRadius).toInt(), 0, width, cornerRadius.toInt()),
                    mask
                )
            }
            if (!cornerOnLeftBottom) {
                this.drawRect(
                    Rect(0, (height - cornerRadius).toInt(), cornerRadius.toInt(), height),
                    mask
                )
            }
            if (!cornerOnRightBottom) {
                this.drawRect(
                    Rect(
                        (width - cornerRadius).toInt(),
                        (height - cornerRadius).toInt(), width, height
                    ), mask
                )
            }

            // draw the content on to the canvas with the mask applied
            mask.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // SRC_IN keeps content pixels only where the mask already has alpha, so the area
            // outside the rounded shape stays transparent.
            this.drawBitmap(videoBitmap, 0f, 0f, mask)

            //Paint the resulting image to the canvas
            canvas.apply {
                drawBitmap(maskBitmap, 0f, 0f, null)
                // Schedules another draw after 100 ms while this path is active, so the rounded
                // copy keeps following the content.
                postInvalidateDelayed(100)
            }
        }
    }

    /**
     * Skips a null view. Otherwise it reuses the view's existing params or creates new ones, and
     * writes the given size into them.
     */
    private fun applyLayoutSize(view: View?, width: Int, height: Int) {
        view ?: return
        val si = view.layoutParams ?: ViewGroup.LayoutParams(width, height)
        si.width = width
        si.height = height
        view.layoutParams = si
    }

    override fun getView(): View {
        return this
    }
}
