/*
 * A full-width coupon banner that slides in at the top of a parent. `show` binds the discount and
 * the action label, starts a countdown, and adds the view below the status bar or cutout. It then
 * plays the slide-in and reports a show event. `onTouchEvent` turns an upward swipe or a tap on
 * close into a dismiss, and a tap on the card into the coupon flow. Each of these is reported with
 * the `source` and `bookChapter` stored by `show`. `dismiss` plays the slide-out, then
 * `detachAndReset` removes the view, runs the callback and cancels the timer.
 */
package com.daltedex.literaturemodule.coin.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.RectF
import android.text.Html
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpView
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.welfare.bean.WelfareCouponEntity
import com.daltedex.library.utils.StatusBarUtil as StatusBarHelper
import kotlin.math.abs
import kotlinx.coroutines.Job

/**
 * 复购优惠券 Push 浮窗
 * - 全宽顶部悬浮条，使用 view_rebuy_coupon_push 布局
 * - 上滑手势关闭
 * - 支持倒计时、埋点
 */
class ReBuyCouponPushView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Both animations load on first use. The out animation is shared, and its listener is replaced
     * on each dismiss.
     */
    private val mTopInAnim: Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.slide_top_in) }
    private val mTopOutAnim: Animation by lazy { AnimationUtils.loadAnimation(context, R.anim.slide_top_out) }

    /**
     * Kept so a new countdown or a detach can cancel the running one. It is null when no countdown
     * is running.
     */
    private var timerJob: Job? =  null
    private var downX = 0f
    private var downY = 0f
    /**
     * These stay empty and (0, 0) until `show` sets them. Both reports read them.
     */
    private var source: String = ""
    private var bookChapter: Pair<Long, Int> = Pair(0L, 0)

    /**
     * Runs on every `detachAndReset`, even when the view was not attached.
     */
    private var dismissAction: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.view_rebuy_coupon_push, this)
    }

    fun setDismissAction(action: () -> Unit) {
        dismissAction = action
    }

    /**
     * 移除浮窗，通知关闭回调并取消定时器
     */
    fun detachAndReset() {
        // Removal happens only while the view is attached. The callback and the timer cancel run
        // either way.
        if (isAttachedToWindow) {
            (parent as? ViewGroup)?.removeView(this)
        }

        dismissAction?.invoke()
        timerJob?.cancel()
        timerJob = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every event is consumed, including null, so touches never reach views underneath.
        if (event == null) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                val config = ViewConfiguration.get(context)
                val deltaX = abs(event.rawX - downX)
                val deltaY = abs(event.rawY - downY)

                // Movement past the touch slop on either axis counts as a swipe, and anything
                // smaller counts as a tap. For example, with a slop of 24, going from y 500 down
                // to y 450 gives a delta of 50 and moves upward, so the banner dismisses. Downward
                // or purely sideways swipes do nothing.
                if (deltaX > config.scaledTouchSlop || deltaY > config.scaledTouchSlop) {
                    if (event.rawY < downY) {
                        // 向上滑动 -> 关闭
                        trackClick("slide")
                        dismissAfterSlide()
                    }
                } else {
                    // Taps are compared in screen coordinates. Close is checked first, so a tap
                    // inside both rectangles counts as close.
                    val closeIv: AppCompatImageView? = findViewById(R.id.iv_close)
                    if (closeIv != null && getViewRect(closeIv).contains(event.rawX, event.rawY)) {
                        trackClick("close")
                        dismissAfterSlide()
                    } else {
                        val shadowCard: CardView? = findViewById(R.id.bg_shadow)
                        if (shadowCard != null && getViewRect(shadowCard).contains(event.rawX, event.rawY)) {
                            trackClick("click")
                            onCouponTapped()
                        }
                    }
                }
            }
        }
        return true
    }

    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {}
    }

    /**
     * 显示复购优惠券浮窗
     */
    fun show(
        parentView: ViewGroup,
        coupon: WelfareCouponEntity,
        source: String,
        bookChapter: Pair<Long, Int>? = null
    ) {
        // A second `show` while the view is attached is ignored, and the earlier source and
        // chapter are kept.
        if (isAttachedToWindow) return

        this.source = source
        // A null chapter pair is stored, and later reported, as (0, 0).
        this.bookChapter = bookChapter ?: (0L to 0)

        // 1. Bind coupon info
        findViewById<DDinProBoldTextView>(R.id.tv_discount)?.text = coupon.maxDiscount.toString()
        findViewById<ManropeRegularTextView>(R.id.tv_subtitle)
            ?.text = Html.fromHtml(
                ResUtils.formatString(
                    R.string.joy_coin_033,
                    coupon.maxDiscount
                )
            )

        // 2. Update action button text based on status
        findViewById<ManropeBoldTextView>(R.id.tv_action)?.text = if (coupon.status == 100) {
            ResUtils.getString2(R.string.joy_welfare_051)
        } else {
            ResUtils.getString2(R.string.joy_welfare_052)
        }

        // 3. Start countdown
        startCountdown(CouponDelegate.getReBuyCouponLeftSec(coupon))

        // 4. Show view full width at top
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Push the card below the status bar so it doesn't cover it
        applyTopMarginForStatusBar()

        // 让内部的点击事件不穿透
        setOnClickListener(NoOpClickListener)

        parentView.addView(this)
        startAnimation(mTopInAnim)

        // 5. Report event path
        EventReporter.reportPath(
            "read_inapp_push_show", mapOf(
                "bookid" to this@ReBuyCouponPushView.bookChapter.first,
                "chapterid" to this@ReBuyCouponPushView.bookChapter.second,
                "location" to source,
                "status" to coupon.status,
                "number" to coupon.maxDiscount
            )
        )
    }

    private fun startCountdown(leftSec: Long) {
        // Without an MvpView context, no countdown starts. The method returns before cancelling
        // any earlier job.
        val owner = context as? MvpView ?: return
        timerJob?.cancel()
        timerJob = CouponDelegate.startCouponTimer(
            owner, leftSec,
            { text -> findViewById<ManropeSemiBoldTextView>(R.id.tv_timer)?.text = text },
            {
                // The job is cleared before `dismiss`, so the cancel in `detachAndReset` finds
                // null.
                timerJob?.cancel()
                timerJob = null
                dismiss()
            }
        )
    }

    /**
     * Uses the cutout height when it is positive, otherwise the status bar height. A non-Activity
     * context, or a height of 0 or less, leaves the margin alone. The height is added to the
     * card's existing top margin rather than replacing it.
     */
    private fun applyTopMarginForStatusBar() {
        (context as? Activity)?.let { activity ->
            val height = ScreenMatchUtils.getCutoutHeight(activity)
                .takeIf { it > 0 } ?: StatusBarHelper.getStatusBarHeight(activity)
            if (height <= 0) return
            val card: CardView = findViewById(R.id.bg_shadow)
            val lp = card.layoutParams as? ConstraintLayout.LayoutParams ?: return
            lp.topMargin += height
        }
    }

    private fun onCouponTapped() {
        // The coupon flow starts before the banner slides out.
        CouponDelegate.clickReBuyCoupon(context)
        dismiss()
    }

    /**
     * 关闭浮窗
     */
    fun dismiss() {
        // Does nothing if the view is not attached. The click listener is cleared before the
        // slide-out starts.
        if (!isAttachedToWindow) return
        setOnClickListener(null)
        // Removal and cleanup wait until the slide-out animation ends.
        mTopOutAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                detachAndReset()
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationStart(animation: Animation?) {
            }

        })
        startAnimation(mTopOutAnim)
    }

    private fun dismissAfterSlide() {
        dismiss()
    }

    private fun trackClick(action: String) {
        // The coupon is read again at click time, not the one passed to `show`. If it is missing,
        // status and number are reported as 0.
        val coupon = CouponDelegate.getReBuyCoupon()
        EventReporter.reportPath(
            "read_inapp_push_click", mapOf(
                "action" to action,
                "bookid" to this@ReBuyCouponPushView.bookChapter.first,
                "chapterid" to this@ReBuyCouponPushView.bookChapter.second,
                "location" to source,
                "status" to (coupon?.status ?: 0),
                "number" to (coupon?.maxDiscount ?: 0)
            )
        )
    }

    /**
     * Returns the view's bounds in screen coordinates, matching the rawX and rawY values of the
     * touch event.
     */
    private fun getViewRect(view: View): RectF {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return RectF(
            location[0].toFloat(),
            location[1].toFloat(),
            (location[0] + view.width).toFloat(),
            (location[1] + view.height).toFloat()
        )
    }
}
