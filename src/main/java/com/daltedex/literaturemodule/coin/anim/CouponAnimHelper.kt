/*
 * Runs a one-time, chained entrance animation for a purchase page. A coupon pops up in a dimmed
 * overlay and flies along a curve into the coupon slot. Then the selected-coupon card and each
 * SKU's bonus label are revealed one by one. Callers bind views with bindViews, feed data through
 * setCouponInfo and bindRelateCoupon (which hide what the animation will later reveal), then start
 * it with playEntrance or setPendingOffset. Each stage starts the next from its onAnimationEnd, in
 * this order: optional scroll, pop plus light rotation, flight, selected-card scale, labels.
 * running blocks overlapping runs, animPlayed turns shouldAnimate off afterwards, and all timings
 * are multiples of timeUnit (34 ms).
 */
package com.daltedex.literaturemodule.coin.anim

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.util.dimen.DimenUtils
import com.daltedex.jlpurchase.model.JLPurchaseCouponInfo
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import java.lang.ref.WeakReference

/**
 * 优惠券入场动画管理类
 * @param animEnabled 动画总开关
 */
class CouponAnimHelper(private val animEnabled: Boolean) {

    // ==================== 运行状态 ====================
    var running = false
        private set
    /**
     * Set when a run finishes or cannot run because views are missing; it is never cleared in this
     * class, so once true shouldAnimate stays false and later data binding shows everything
     * statically.
     */
    private var animPlayed = false

    // ==================== 视图引用（由外部绑定） ====================
    private var animContainer: View? = null
    private var animBody: View? = null
    private var lightView: View? = null
    private var discountView: TextView? = null
    private var contentScroll: NestedScrollView? = null
    private var selectedView: View? = null
    private var selectedTitle: TextView? = null
    private var unselectedView: TextView? = null
    private var emptyView: View? = null

    // ==================== 优惠券数据 ====================
    // -2 未设置，2 已选中优惠券，1 有可用优惠券但未选中，-1 无优惠券
    private var couponState: Int = -2
    /**
     * Null means no coupon is chosen; playEntrance, getCouponForSku and bindRelateCoupon all stop
     * early on null.
     */
    private var couponInfo: JLPurchaseCouponInfo? = null

    // ==================== 动画配置 ====================
    private val timeUnit = 34L

    // ==================== 书币SKU标签（用于逐个弹出动画） ====================
    private val labelViews = mutableMapOf<String, WeakReference<View>>()

    /**
     * 绑定优惠券相关视图
     */
    fun bindViews(view: View?) {
        // Lookups are nested, so a missing parent leaves its children null. Body, light and
        // discount are searched inside the container, and the three coupon slot views inside
        // clCouponContainer; playEntrance then treats these nulls as a reason not to animate.
        if (view == null) return
        animContainer = view.findViewById(R.id.couponAnimContainer)
        animBody = animContainer?.findViewById(R.id.couponAnimBody)
        lightView = animBody?.findViewById(R.id.couponAnimLight)
        discountView = animBody?.findViewById(R.id.couponAnimDiscount)
        contentScroll = view.findViewById(R.id.clContent)
        val couponContainer = view.findViewById<View>(R.id.clCouponContainer)
        selectedView = couponContainer?.findViewById(R.id.couponSelected)
        selectedTitle = selectedView?.findViewById(R.id.couponSelected_title)
        unselectedView = couponContainer?.findViewById(R.id.couponUnSelected)
        emptyView = couponContainer?.findViewById(R.id.couponEmpty)
    }

    // ==================== 核心流程 ====================

    fun playEntrance(scrollY: Int) {
        // The stages dereference these views with !!, so if any is unbound the run is marked
        // played instead, and later binding calls show the views directly.
        if (animContainer == null || animBody == null || lightView == null ||
            contentScroll == null || selectedView == null || emptyView == null
        ) {
            running = false
            animPlayed = true
            return
        }
        // A call without a coupon sets no flags, so a later call after setCouponInfo can still
        // start the chain.
        if (running || !shouldAnimate() || couponInfo == null) return
        running = true
        // A positive scrollY scrolls first and then pops with no added delay; otherwise the pop
        // waits 300 ms. With scrollY 0, for example, the light starts at 300 + 8·34 = 572 ms.
        if (scrollY > 0) {
            playScrollAnimation(scrollY)
        } else {
            playBodyAnimation(300L)
        }
    }

    // ==================== 动画分段 ====================

    private fun playScrollAnimation(scrollY: Int) {
        // Scrolls the content from the top down to scrollY over 600 ms after a 300 ms delay; if
        // the animated value is not an Int, it jumps straight to scrollY.
        val animator = ValueAnimator.ofInt(0, scrollY).apply {
            duration = 600L
            startDelay = 300L
            addUpdateListener { contentScroll?.scrollTo(0, it.animatedValue as? Int ?: scrollY) }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // No extra delay is needed here because the rotation already waits 8 units
                    // before the pop begins.
                    playBodyAnimation(0L)
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        animator.start()
    }

    private fun playBodyAnimation(startDelay: Long) {
        // Overshooting pop through five keyframes, 0 → 1.2 → 0.9 → 1.1 → 1.0, over 16 units (544
        // ms); linear timing gives each segment a quarter of that.
        val scaleXAnimator =
            ObjectAnimator.ofFloat(animBody!!, "scaleX", 0f, 1.2f, 0.9f, 1.1f, 1.0f)
        val scaleYAnimator =
            ObjectAnimator.ofFloat(animBody!!, "scaleY", 0f, 1.2f, 0.9f, 1.1f, 1.0f)
        // scaleSet is not started here; the rotation's onAnimationStart starts it, so the pop and
        // the light begin together after the rotation's delay.
        val scaleSet = AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator)
            duration = timeUnit * 16
            interpolator = LinearInterpolator()
        }
        // The rotation paces the whole stage. It is delayed by the caller's delay plus 8 units
        // (272 ms) and lasts 34 units (1156 ms), so the light keeps turning about 600 ms after the
        // pop settles.
        val rotationAnimator = ObjectAnimator.ofFloat(lightView!!, "rotation", 0f, 120f).apply {
            this.startDelay = startDelay + timeUnit * 8
            duration = timeUnit * 34
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The dim background and the body appear only when the rotation really starts,
                    // and the body is zeroed first so it never shows at full size before scaling.
                    animContainer?.setBackgroundColor(ResUtils.getColor(R.color.black_transparency_700))
                    animContainer?.visibility = View.VISIBLE
                    animBody?.scaleX = 0f
                    animBody?.scaleY = 0f
                    animBody?.visibility = View.VISIBLE
                    scaleSet.start()
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The dim is cleared before the flight, so only the coupon body moves over the
                    // page.
                    animContainer?.setBackgroundColor(Color.TRANSPARENT)
                    playFlyAnimation()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        rotationAnimator.start()
    }

    private fun playFlyAnimation() {
        // The offsets are taken between the screen centers of the body and the empty slot. Because
        // translation is relative to the body's own position, the path runs from (0, 0) to (dx,
        // dy).
        val startPos = getCenterOnScreen(animBody!!)
        val endPos = getCenterOnScreen(emptyView!!)
        val dx = endPos[0] - startPos[0]
        val dy = endPos[1] - startPos[1]
        val arc = DimenUtils.dpToPx(150f)
        val path = Path().apply {
            moveTo(0f, 0f)
            // The control point sits halfway across and 150 dp above the start, so the coupon
            // climbs before falling into the slot. For example, dy = 600 px with arc = 450 px (150
            // dp at 3x density) bows the curve upward first.
            quadTo(dx / 2f, -arc.toFloat(), dx.toFloat(), dy.toFloat())
        }
        val pathMeasure = PathMeasure(path, false)
        val pathAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = timeUnit * 12
            interpolator = LinearInterpolator()
            addUpdateListener { updater ->
                val fraction = updater.animatedFraction
                // The position is taken by arc length, so with linear timing the body moves at an
                // even speed along the curve while shrinking from 1 to 0 over the same 408 ms.
                val distance = pathMeasure.length * fraction
                val pos = FloatArray(2)
                pathMeasure.getPosTan(distance, pos, null)
                val scale = 1f - fraction
                animBody?.let {
                    it.scaleX = scale
                    it.scaleY = scale
                    it.translationX = pos[0]
                    it.translationY = pos[1]
                }
            }
        }
        pathAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // The overlay and the empty placeholder that served as the flight target are
                // hidden; selectedView takes the slot next.
                animContainer?.visibility = View.GONE
                emptyView?.visibility = View.GONE
                playSelectedScale()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        pathAnimator.start()
    }

    private fun playSelectedScale() {
        // The selected card, hidden by setCouponInfo while an animation is pending, pops 0 → 1.2 →
        // 0.9 → 1.0 over 408 ms and becomes visible at zero scale when it starts.
        val scaleX = ObjectAnimator.ofFloat(selectedView!!, "scaleX", 0f, 1.2f, 0.9f, 1.0f)
        val scaleY = ObjectAnimator.ofFloat(selectedView!!, "scaleY", 0f, 1.2f, 0.9f, 1.0f)
        val set = AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            duration = timeUnit * 12
            interpolator = LinearInterpolator()
        }
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                selectedView?.scaleX = 0f
                selectedView?.scaleY = 0f
                selectedView?.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                playLabelsAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        set.start()
    }

    private fun playLabelsAnimation() {
        // With no registered labels, the chain ends here and the run is marked done.
        if (labelViews.isEmpty()) {
            running = false
            animPlayed = true
            return
        }
        // Collected views drop out, and the pop order follows bindRelateCoupon's registration
        // order, since mutableMapOf keeps insertion order.
        val labels = labelViews.values.mapNotNull { it.get() }
        val delay = timeUnit * 10
        labels.forEachIndexed { index, label ->
            val isLast = index == labels.lastIndex
            val set = createLabelAnimator(label, isLast)
            // Label i starts at 10 + 4·i units and lasts 6 units. With three labels they start at
            // 340, 476 and 612 ms, and the last ends at 816 ms.
            set.startDelay = delay + timeUnit * 4 * index
            set.start()
        }
    }

    // ==================== 公开接口 ====================

    /** The entrance starts with the content scrolled by [offset] px, past the no-ad cards above the coupons. */
    fun setPendingOffset(offset: Int) = playEntrance(offset)

    fun isAnimating(): Boolean = running

    /**
     * The first value is the couponState code (-2 until setCouponInfo runs); the second is the max
     * discount, or null when no coupon is chosen.
     */
    fun getStateAndMaxDiscount(): Pair<Int, Int?> {
        return Pair(couponState, couponInfo?.maxDiscount)
    }

    fun getCouponForSku(sku: JLPurchaseSkuBookCoins): JLPurchaseCouponInfo? {
        val coupon = couponInfo ?: return null
        // The chosen coupon is returned only for SKUs it has a related product for.
        val hasRelate = coupon.getRelateProduct(sku.skuId) != null
        return if (hasRelate) coupon else null
    }

    fun setCouponInfo(couponParam: JLPurchaseCouponInfo?) {
        couponInfo = couponParam
        // Labels registered for a previous coupon are dropped, so bindRelateCoupon has to run
        // again after this call.
        labelViews.clear()
        selectedView?.visibility = View.GONE
        unselectedView?.visibility = View.GONE
        emptyView?.visibility = View.GONE

        if (couponParam != null) {
            couponState = 2
            discountView?.text = couponParam.maxDiscount.toString()
            selectedTitle?.text =
                ResUtils.formatString(R.string.joy_coin_048, couponParam.maxDiscount)
            // While an animation is pending, the empty slot stands in as the flight target and the
            // selected card waits for playSelectedScale; otherwise the card shows at once.
            if (shouldAnimate()) {
                emptyView?.visibility = View.VISIBLE
            } else {
                selectedView?.visibility = View.VISIBLE
            }
        } else {
            // With no chosen coupon, the count of valid coupons decides between state 1 (count
            // shown) and state -1 (empty slot).
            val couponCount = CouponDelegate.getValidCouponCount()
            if (couponCount > 0) {
                couponState = 1
                unselectedView?.text = ResUtils.formatString(R.string.joy_coin_037, couponCount)
                unselectedView?.visibility = View.VISIBLE
            } else {
                couponState = -1
                emptyView?.visibility = View.VISIBLE
            }
        }
    }

    fun bindRelateCoupon(skuId: String?, coupon: TextView) {
        // A blank SKU id, or a SKU with no related product, leaves the label view untouched.
        if (skuId.isNullOrBlank()) return
        val relateCoupon = couponInfo?.getRelateProduct(skuId) ?: return
        coupon.text = "+${relateCoupon.extraCount}"
        // While an animation is pending, the label is hidden and queued for the label stage; a
        // repeated SKU id keeps the first registered view.
        if (shouldAnimate()) {
            coupon.visibility = View.GONE
            if (!labelViews.containsKey(skuId)) {
                labelViews[skuId] = WeakReference(coupon)
            }
        } else {
            coupon.visibility = View.VISIBLE
        }
    }

    // ==================== 辅助方法 ====================

    private fun shouldAnimate(): Boolean = animEnabled && !animPlayed

    /**
     * Each label pops 0 → 1.2 → 1.0 over 204 ms; only the last one clears running and sets
     * animPlayed, which ends the chain.
     */
    private fun createLabelAnimator(view: View, isLast: Boolean): AnimatorSet {
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1.2f, 1.0f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1.2f, 1.0f)
        return AnimatorSet().apply {
            playTogether(scaleX, scaleY)
            duration = timeUnit * 6
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    view.scaleX = 0f
                    view.scaleY = 0f
                    view.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (isLast) {
                        running = false
                        animPlayed = true
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    /**
     * getLocationOnScreen gives the top-left corner, and half the layout width and height is added
     * to get the center.
     */
    private fun getCenterOnScreen(view: View): IntArray {
        val arr = IntArray(2)
        view.getLocationOnScreen(arr)
        arr[0] += view.width / 2
        arr[1] += view.height / 2
        return arr
    }
}
