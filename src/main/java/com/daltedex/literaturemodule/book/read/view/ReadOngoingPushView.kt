/*
 * Shows a slide-down in-app banner about a book update over a parent view. show() picks a day or
 * night background, pushes the container below the screen cutout or status bar, adds itself to the
 * parent, slides in and reports a show event with the book and chapter ids. onTouchEvent handles
 * gestures. A tap inside the container slides out and then runs the click action. An upward drag
 * past the touch slop slides out without it. Both paths end in removeSelf, which detaches the view
 * and runs the dismiss action.
 */
package com.daltedex.literaturemodule.book.read.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.base.utils.bar.BarUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import kotlin.math.abs

class ReadOngoingPushView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private var clickAction: (() -> Unit)? = null
    private var dismissAction: (() -> Unit)? = null

    /**
     * first is the book id and second the chapter id, as sent in both analytics events. They stay
     * 0 until show() is called.
     */
    private var bookInfo: Pair<Long, Int> = Pair(0, 0)

    init {
        View.inflate(context, R.layout.view_read_ongoing_push, this)
    }

    /**
     * The animations load on first use, and the same Animation objects are reused on every show
     * and dismiss.
     */
    private val topInAnimLazy = lazy {
        AnimationUtils.loadAnimation(context, R.anim.slide_top_in)
    }
    private val topOutAnimLazy = lazy {
        AnimationUtils.loadAnimation(context, R.anim.slide_top_out)
    }

    private val topInAnim by topInAnimLazy
    private val topOutAnim by topOutAnimLazy

    /**
     * Holds the container's original top margin from the first call, so repeated calls don't stack
     * the offset. For example, with base 12 and cutout 80 every call sets 92, not 172.
     */
    private var baseTopMargin: Int? = null

    private fun applyStatusBarMargin() {
        val activity = context as? Activity ?: return
        // Falls back to the status bar height when there is no cutout. If both are 0 or less, the
        // margin is left as is. Nothing happens unless the context is an Activity.
        var cutoutHeight = ScreenMatchUtils.getCutoutHeight(activity)
        if (cutoutHeight <= 0)
            cutoutHeight = BarUtils.getStatusBarHeight(activity)
        if (cutoutHeight <= 0) return
        (findViewById<ConstraintLayout>(R.id.clContainer).layoutParams as? ConstraintLayout.LayoutParams)?.let {
            val base = baseTopMargin ?: it.topMargin
            baseTopMargin = base
            it.topMargin = base + cutoutHeight
        }
    }

    private fun onContentClick() {
        animateOut(true)
        EventReporter.reportPath(
            "update_inapp_push_click",
            mapOf("bookid" to bookInfo.first, "chapterid" to bookInfo.second)
        )
    }

    fun animateOut(needInvokeClickAction: Boolean) {
        // This returns early once the view is detached. A second call during the slide-out
        // replaces the animation listener, so the later call's flag decides whether clickAction
        // runs.
        if (!isAttachedToWindow) return

        // Drops the empty click listener installed in show().
        setOnClickListener(null)
        topOutAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // removeSelf runs dismissAction first, so dismissAction always fires before
                // clickAction on a content tap.
                removeSelf()
                if (needInvokeClickAction) {
                    clickAction?.invoke()
                }
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        startAnimation(topOutAnim)
    }


    private var downX = 0f
    private var downY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return when (event?.action) {
            // Returning true on DOWN keeps the gesture coming to this view so UP arrives. Raw
            // coordinates are screen-based, matching the bounds built by getScreenBounds.
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                true
            }
            MotionEvent.ACTION_UP -> {
                val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
                val dx = abs(event.rawX - downX)
                val dy = abs(event.rawY - downY)
                // Movement past the slop on either axis counts as a drag, and only an upward drag
                // (rawY decreased) dismisses. For example, with slop 24, dx 5 and dy 40 upward
                // dismisses, while the same drag downward is consumed and ignored.
                if (dx > touchSlop || dy > touchSlop) {
                    // 向上滑动时收起
                    if (event.rawY < downY) {
                        dismiss()
                    }
                } else {
                    // Movement within the slop counts as a tap, and it triggers only inside
                    // clContainer's on-screen bounds. Taps in the top-margin area above it are
                    // swallowed.
                    findViewById<ConstraintLayout>(R.id.clContainer)?.let {
                        RectF().apply {
                            getScreenBounds(it)
                        }.contains(event.rawX, event.rawY).let {
                            if (it) {
                                onContentClick()
                            }
                        }
                    }
                }
                true
            }
            else -> true
        }
    }

    fun setClickAction(action: () -> Unit) {
        clickAction = action
    }

    fun setDismissAction(action: () -> Unit) {
        dismissAction = action
    }

    fun show(parentView: ViewGroup, bookInfo: Pair<Long, Int>) {
        // Returning while attached keeps the view from being added to a parent twice.
        if (isAttachedToWindow) return

        this.bookInfo = bookInfo

        val bgDrawableRes= if (ReaderSettings.getInstance().isNightMode) R.drawable.shape_read_ongoing_push_dark else R.drawable.shape_read_ongoing_push
        findViewById<ConstraintLayout>(R.id.clContainer).setBackgroundResource(bgDrawableRes)

        // This replaces any earlier params with full width and wrap-content height before the view
        // is added.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        applyStatusBarMargin()

        // 拦截点击，避免穿透到下层视图
        setOnClickListener { }

        // addView appends the banner as the parent's last child, so it draws above the parent's
        // existing children.
        parentView.addView(this)

        startAnimation(topInAnim)

        EventReporter.reportPath(
            "update_inapp_push_show",
            mapOf("bookid" to bookInfo.first, "chapterid" to bookInfo.second)
        )
    }

    fun removeSelf() {
        // dismissAction runs even when the view is already detached, so a call after removal still
        // notifies the host.
        if (isAttachedToWindow) {
            (parent as? ViewGroup)?.removeView(this)
        }
        dismissAction?.invoke()
    }

    fun dismiss() {
        animateOut(false)
    }

    /**
     * getLocationOnScreen fills in the top-left corner, and adding width and height gives the
     * right and bottom edges in screen pixels.
     */
    private fun RectF.getScreenBounds(view: View) = apply {
        val position = intArrayOf(0, 0)
        view.getLocationOnScreen(position)
        left = position[0].toFloat()
        top = position[1].toFloat()
        right = position[0].toFloat() + view.width
        bottom = position[1].toFloat() + view.height
    }
}
