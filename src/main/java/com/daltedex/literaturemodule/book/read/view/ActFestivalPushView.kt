/*
 * A full-width card that slides in at the top of a parent view, shows a festival reward message
 * with a three-second countdown, and leaves on a tap, an upward swipe or the end of the countdown.
 * show() attaches the card, fills its texts, starts the countdown through ActFestivalDelegate and
 * plays the slide-in animation. A tap, a swipe and the timer end each go through
 * hideWithAnimation(); when its slide-out animation ends it calls dismiss(), which detaches the
 * card, runs the dismiss callback and cancels the timer. festivalPair, set in show(), supplies the
 * book and chapter ids for the show and click analytics events.
 */
package com.daltedex.literaturemodule.book.read.view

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

import androidx.constraintlayout.widget.ConstraintLayout

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpView
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate

import kotlinx.coroutines.Job

import com.daltedex.library.utils.StatusBarUtil

import kotlin.math.abs

class ActFestivalPushView : ConstraintLayout {
    private val countdownSeconds = 3L
    /**
     * Book id and chapter id sent with every analytics event; stays 0 to 0 when show() receives
     * null.
     */
    private var festivalPair: Pair<Long, Int> = 0L to 0
    private var rewardItem: WelfareActFestivalRewardItem? = null
    private var dismissAction: (() -> Unit)? = null
    /**
     * Countdown job; it is cleared when the countdown finishes and when the card is dismissed.
     */
    private var timerJob: Job? = null
    /**
     * Raw screen coordinates of ACTION_DOWN, compared with ACTION_UP to tell a tap from a swipe.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f

    /**
     * Loaded lazily once per view; topOutAnim gets a new listener on each hideWithAnimation()
     * call.
     */
    private val topInAnim by lazy { AnimationUtils.loadAnimation(context, R.anim.slide_top_in) }
    private val topOutAnim by lazy { AnimationUtils.loadAnimation(context, R.anim.slide_top_out) }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        inflate(context, R.layout.view_read_act_festival_push, this)
    }

    // A tap on the card opens the festival page, an upward swipe closes it.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every path returns true, so the card takes the whole gesture and touches never reach
        // views beneath it.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
                val xDistance = abs(event.rawX - touchDownX)
                val yDistance = abs(event.rawY - touchDownY)
                // Movement beyond the touch slop on either axis counts as a swipe, but only an
                // upward one closes. For example, with a slop of 16, a touch from y=500 to y=420
                // gives -80 and closes; a downward or sideways swipe does nothing.
                if (xDistance > touchSlop || yDistance > touchSlop) {
                    val upDistance = event.rawY - touchDownY
                    if (upDistance < 0) {
                        reportClick("close")
                        hideWithAnimation()
                    }
                } else {
                    // A tap opens the page only if it lands inside clContainer's on-screen bounds;
                    // a tap outside those bounds is consumed and ignored.
                    findViewById<ConstraintLayout>(R.id.clContainer)?.let {
                        val rect = it.getRectOnScreen()
                        if (rect.contains(event.rawX, event.rawY)) {
                            handleClick()
                            return true
                        }
                    }
                }
            }
        }
        return true
    }

    fun setDismissAction(action: () -> Unit) {
        this.dismissAction = action
    }

    fun show(parentView: ViewGroup, item: WelfareActFestivalRewardItem, pair: Pair<Long, Int>?) {
        // A second call while the card is attached is ignored and keeps the first item.
        if (isAttachedToWindow) {
            return
        }
        festivalPair = pair ?: (0L to 0)
        rewardItem = item
        // Layout params and the status bar margin are set before addView so the parent measures
        // the card with them.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        applyStatusBarMargin()
        parentView.addView(this)

        findViewById<ManropeRegularTextView>(R.id.tv_countdown).text = countdownSeconds.toString()
        findViewById<ManropeBoldTextView>(R.id.tv_title)
            .text = ResUtils.formatString(R.string.joy_act_thanksgiving_028, item.bigCoinsChapterLimitNum)
        // The formatted string is parsed as HTML so any markup in the resource renders as styled
        // text.
        @Suppress("DEPRECATION")
        findViewById<ManropeRegularTextView>(R.id.tv_tips).text =
            Html.fromHtml(ResUtils.formatString(R.string.joy_act_thanksgiving_029, item.num))

        startTimer(countdownSeconds)

        startAnimation(topInAnim)
        reportShow()
    }

    fun hideWithAnimation() {
        if (!isAttachedToWindow) {
            return
        }
        setOnClickListener(null)
        // The card stays attached while it slides out; it is detached only in onAnimationEnd
        // through dismiss().
        topOutAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                dismiss()
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        startAnimation(topOutAnim)
    }

    fun dismiss() {
        // Only the detach depends on attachment; the callback and timer cancellation run on every
        // call.
        if (isAttachedToWindow) {
            (parent as? ViewGroup)?.removeView(this)
        }
        dismissAction?.invoke()
        timerJob?.cancel()
        timerJob = null
    }

    // Moves the card below the status bar area.
    private fun applyStatusBarMargin() {
        val activity = context as? Activity ?: return
        // The cutout height is used when it is positive, otherwise the status bar height; if both
        // are 0 or less, no margin is added.
        var statusBarHeight = ScreenMatchUtils.getCutoutHeight(activity).takeIf {
            it > 0
        } ?: StatusBarUtil.getStatusBarHeight(activity)
        if (statusBarHeight <= 0) {
            return
        }
        val container: ConstraintLayout = findViewById(R.id.clContainer)
        (container.layoutParams as? ConstraintLayout.LayoutParams)?.let { lp ->
            lp.topMargin += statusBarHeight
        }
    }

    private fun startTimer(seconds: Long) {
        // The countdown needs an MvpView context; without one the card stays until it is tapped or
        // swiped.
        val mvpView = context as? MvpView
        mvpView?.let {
            timerJob?.cancel()
            timerJob = ActFestivalDelegate.startPushTimer(
                it,
                seconds,
                {
                    // The tick callback's own value replaces the countdown text.
                    findViewById<ManropeRegularTextView>(R.id.tv_countdown)?.text = it.toString()
                },
                {
                    // When the countdown finishes, the job is cleared, the close is reported as
                    // "auto" and the card slides out.
                    timerJob?.cancel()
                    timerJob = null
                    reportClick("auto")
                    hideWithAnimation()
                }
            )
        }
    }

    private fun handleClick() {
        reportClick("click")
        ActivityLauncher.startActFestival(context, "push")
        hideWithAnimation()
    }

    private fun reportShow() {
        ActFestivalDelegate.reportEntranceShow("push")
        // type falls back to 0 when ActFestivalDelegate.thanksGiving is null.
        EventReporter.reportPath(
            "newyear_inapp_push_show",
            mutableMapOf<String, Any>(
                "type" to (ActFestivalDelegate.thanksGiving?.userStep ?: 0),
                "bookid" to festivalPair.first,
                "chapterid" to festivalPair.second
            )
        )
    }

    private fun reportClick(action: String) {
        ActFestivalDelegate.reportEntranceClick("push", action)
        EventReporter.reportPath(
            "newyear_inapp_push_click",
            mutableMapOf<String, Any>(
                "type" to (ActFestivalDelegate.thanksGiving?.userStep ?: 0),
                "action" to action,
                "bookid" to festivalPair.first,
                "chapterid" to festivalPair.second
            )
        )
    }

    /**
     * Screen coordinates match the rawX and rawY used in onTouchEvent. For example, a view at (0,
     * 80) of size 1080×300 gives the rect 0, 80, 1080, 380.
     */
    private fun View.getRectOnScreen(): RectF {
        val location = IntArray(2)
        this.getLocationOnScreen(location)
        return RectF(
            location[0].toFloat(),
            location[1].toFloat(),
            (location[0] + this.width).toFloat(),
            (location[1] + this.height).toFloat()
        )
    }
}
