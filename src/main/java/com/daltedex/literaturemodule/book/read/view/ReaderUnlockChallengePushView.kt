/*
 * Shows a push card at the top of a parent view group for an unlock challenge. show() reads the
 * valid entity from UnlockChallengeDelegate and fills in the theme, badge, reward and progress. It
 * then starts an optional countdown and a 3.5 s auto-hide, adds itself with a slide-in animation
 * and reports a show event. An upward swipe becomes dismiss(false) and a tap inside the container
 * becomes dismiss(true); dismiss plays the slide-out and after 400 ms calls onDismissed, which
 * detaches the view and runs the callbacks. The dismissed flag and attachment checks make dismiss
 * and dismissImmediately return early once dismissal has begun, and extraParams carries the
 * analytics fields from show into the later click or auto event.
 */
package com.daltedex.literaturemodule.book.read.view

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import com.daltedex.jlpurchase.model.WelfareUnlockChallengeEntity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeExtraBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate

import app.util.dimen.DimenUtils
import com.daltedex.library.utils.StatusBarUtil as StatusBarUtils

import kotlin.math.abs

import kotlinx.coroutines.Job

/**
 * 阅读器内顶部解锁挑战推送 View
 * 添加到 parentView，使用 slide_top_in/slide_top_out 动画
 */
class ReaderUnlockChallengePushView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val topInAnim by lazy { AnimationUtils.loadAnimation(context, R.anim.slide_top_in) }
    /**
     * Countdown job created by startTimer; every dismissal path cancels it and sets it to null so
     * the tick callback stops updating tvTimer.
     */
    private var timerJob: Job? = null

    private val topOutAnim by lazy { AnimationUtils.loadAnimation(context, R.anim.slide_top_out) }
    private var clickAction: (() -> Unit)? = null
    private var dismissAction: (() -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * Set at the start of dismissal, before the slide-out, so a later swipe, tap, hide runnable or
     * timer finish during the 400 ms animation returns early; show resets it for reuse.
     */
    private var dismissed = false
    /**
     * Captured from the layout on the first setStatusBarMargin call, so a repeated show() adds the
     * status bar height to the original margin instead of stacking it.
     */
    private var baseTopMargin: Int? = null
    /**
     * Analytics fields filled in show and copied into each reported event.
     */
    private val extraParams = mutableMapOf<String, Any>()

    init {
        inflate(context, R.layout.view_reader_push_unlock_challenge, this)
    }

    /**
     * 顶部 margin 加上状态栏高度
     */
    private fun setStatusBarMargin() {
        val activity = context as? Activity ?: return
        // Uses the cutout height first and falls back to the status bar height; if both are zero
        // or less, the margin is left as inflated.
        var statusBarHeight = ScreenMatchUtils.getCutoutHeight(activity)
        if (statusBarHeight <= 0) {
            statusBarHeight = StatusBarUtils.getStatusBarHeight(activity)
        }
        if (statusBarHeight <= 0) return
        val container = findViewById<ConstraintLayout>(R.id.clContainer)
        val lp = container.layoutParams as? ConstraintLayout.LayoutParams ?: return
        // Example: a base margin of 8 with a status bar of 24 gives 32, and a second call still
        // gives 32 because base is reused.
        val base = baseTopMargin ?: lp.topMargin.also { baseTopMargin = it }
        lp.topMargin = base + statusBarHeight
    }

    /** 更新章节进度 */
    private fun updateProgress(unlocked: Int, target: Int) {
        findViewById<ManropeBoldTextView>(R.id.tvProgressChaps).text = "$unlocked"
        findViewById<ManropeRegularTextView>(R.id.tvMaxChaps).text =
            ResUtils.formatString(R.string.joy_welfare_232, target)
        // Max and progress are both scaled by 10: with 3 of 5 chapters, the bar animates from 0 to
        // 30 out of 50 (a 60% fill), starting after 500 ms and running for 500 ms linearly.
        findViewById<ProgressBar>(R.id.progressBar).max = target * 10
        ObjectAnimator.ofInt(findViewById<ProgressBar>(R.id.progressBar), "progress", 0, unlocked * 10).apply {
            startDelay = 500
            duration = 500
            interpolator = LinearInterpolator()
        }.start()
    }

    /** 根据是否已购买切换主题 */
    private fun setTheme(isSuper: Boolean) {
        // Both branches set the same views (icon visibility, badge padding and background,
        // container background, timer and title colors, progress color and drawable), so switching
        // theme on a reused view leaves no stale styling.
        if (isSuper) {
            findViewById<AppCompatImageView>(R.id.ivSuper).visibility = VISIBLE
            findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setPadding(
                DimenUtils.dpToPx(60), 0, DimenUtils.dpToPx(12), 0
            )
            findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_super_badge)
            findViewById<ConstraintLayout>(R.id.clContainer).setBackgroundResource(R.drawable.unlock_challenge_push_sp)
            findViewById<ManropeBoldTextView>(R.id.tvTimer).setTextColor(Color.parseColor("#FF368E"))
            findViewById<ManropeBoldTextView>(R.id.tvTimer).setBackgroundResource(R.drawable.shape_unlock_challenge_push_super_timer)
            findViewById<ManropeExtraBoldTextView>(R.id.tvTitle).setTextColor(Color.parseColor("#452405"))
            findViewById<ManropeBoldTextView>(R.id.tvProgressChaps).setTextColor(Color.parseColor("#FE8D33"))
            findViewById<ProgressBar>(R.id.progressBar).progressDrawable =
                com.daltedex.library.utils.ResUtils.getDrawable(R.drawable.shape_unlock_challenge_dlg_super_progress)
        } else {
            findViewById<AppCompatImageView>(R.id.ivSuper).visibility = GONE
            findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setPadding(
                DimenUtils.dpToPx(12), 0, DimenUtils.dpToPx(12), 0
            )
            findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).setBackgroundResource(R.drawable.shape_unlock_challenge_dlg_normal_badge)
            findViewById<ConstraintLayout>(R.id.clContainer).setBackgroundResource(R.drawable.unlock_challenge_push)
            findViewById<ManropeBoldTextView>(R.id.tvTimer).setTextColor(Color.parseColor("#264A9A"))
            findViewById<ManropeBoldTextView>(R.id.tvTimer).setBackgroundResource(R.drawable.shape_unlock_challenge_push_normal_timer)
            findViewById<ManropeBoldTextView>(R.id.tvProgressChaps).setTextColor(Color.parseColor("#264A9A"))
            findViewById<ProgressBar>(R.id.progressBar).progressDrawable =
                com.daltedex.library.utils.ResUtils.getDrawable(R.drawable.shape_unlock_challenge_dlg_normal_progress)
            findViewById<ManropeExtraBoldTextView>(R.id.tvTitle).setTextColor(Color.parseColor("#264A9A"))
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returns true for every event so that ACTION_DOWN is consumed and ACTION_UP arrives here;
        // touches do not pass to the views underneath.
        if (event == null) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
            }

            MotionEvent.ACTION_UP -> {
                // A move beyond the touch slop on either axis counts as a swipe, and only an
                // upward one (rawY smaller than at down) dismisses; downward or sideways swipes do
                // nothing.
                val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
                val moveX = abs(event.rawX - downX)
                val moveY = abs(event.rawY - downY)
                if (moveX > touchSlop || moveY > touchSlop) {
                    // 滑动
                    if (event.rawY < downY) {
                        // 向上滑动
                        dismiss(false)
                    }
                } else {
                    val container = findViewById<ConstraintLayout>(R.id.clContainer)
                    // Raw coordinates are compared with the container's on-screen rect, so a tap
                    // in the outer padding outside clContainer is ignored.
                    val tapInView = container?.let { getViewRect(it).contains(event.rawX, event.rawY) } == true
                    if (tapInView) {
                        dismiss(true)
                        return true
                    }
                }
            }
        }
        return true
    }

    /** 设置点击推送后的回调 */
    fun setClickAction(action: () -> Unit) {
        clickAction = action
    }

    fun setDismissAction(action: () -> Unit) {
        dismissAction = action
    }

    /**
     * Closes without the slide-out, without tracking and without clickAction; onDismissed runs on
     * the next posted frame.
     */
    fun dismissImmediately() {
        if (dismissed || !isAttachedToWindow) return
        dismissed = true
        removeCallbacks(hideRunnable)
        timerJob?.cancel()
        timerJob = null
        setOnClickListener(null)
        post { onDismissed() }
    }

    /** 关闭推送，fromClick 为 true 时执行点击回调 */
    fun dismiss(fromClick: Boolean) {
        // Tracking happens before the flag is set, so only the first accepted dismissal reports an
        // event.
        if (dismissed || !isAttachedToWindow) return
        if (fromClick) {
            trackAction("click")
        } else {
            trackAction("auto")
        }
        dismissed = true
        removeCallbacks(hideRunnable)
        timerJob?.cancel()
        timerJob = null
        setOnClickListener(null)
        startAnimation(topOutAnim)
        // After 400 ms the view is removed and dismissAction runs first; clickAction runs only for
        // a tap and only after that.
        postDelayed(
            {
                onDismissed()
                if (fromClick) {
                    clickAction?.invoke()
                }
            }, 400
        )
    }

    /**
     * Posted for 3500 ms by show and treated as an automatic dismissal.
     */
    private val hideRunnable = Runnable { dismiss(false) }

    fun show(parentView: ViewGroup, bookId: Int, chapterId: Int) {
        // A view that is already attached is not shown again.
        if (isAttachedToWindow) return
        dismissed = false
        // When there is no valid entity, the content setup, timer and auto-hide are skipped, but
        // the view is still added and the show event is reported with whatever extraParams already
        // holds.
        UnlockChallengeDelegate.getValidEntity()?.let { entity ->
            setTheme(entity.isPurchased == 1)
            findViewById<ManropeExtraBoldTextView>(R.id.tvBadge).text =
                ResUtils.formatString(R.string.joy_welfare_220, entity.unlockedTarget)
            val coin = if (entity.isPurchased == 1) {
                entity.purchasedReward
            } else {
                entity.baseReward
            }
            findViewById<DDinProBoldTextView>(R.id.tvReward).text = "+${coin}"
            updateProgress(entity.unlockedCount, entity.unlockedTarget)
            startTimer(entity)
            postDelayed(hideRunnable, 3500L)
            // 埋点参数
            extraParams["coin"] = coin
            extraParams["target"] = entity.unlockedTarget
            extraParams["is_double"] = if (entity.isPurchased == 1) 3 else 1
            extraParams["chapters"] = entity.unlockedCount
            extraParams["bookid"] = bookId
            extraParams["chapterid"] = chapterId
        }
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setStatusBarMargin()
        // Setting a listener marks the view clickable; the dismissal paths clear the listener.
        setOnClickListener(NoOpClickListener)
        parentView.addView(this)
        startAnimation(topInAnim)
        // Sends a copy, so the stored map is not shared with the reporter.
        EventReporter.reportPath("unlock_challenge_inapp_push_show", extraParams.toMutableMap())
    }

    /**
     * Public, and not guarded by the flag: it detaches and cancels work only while attached, but
     * invokes dismissAction on every call.
     */
    fun onDismissed() {
        // cleanup
        dismissed = true
        if (isAttachedToWindow) {
            removeCallbacks(hideRunnable)
            timerJob?.cancel()
            timerJob = null
            (parent as? ViewGroup)?.removeView(this)
        }
        // callback
        dismissAction?.invoke()
    }

    /**
     * Copies the shared params and adds the action, so "click" or "auto" never leaks into
     * extraParams for later events.
     */
    private fun trackAction(action: String) {
        val params = extraParams.toMutableMap()
        params["action"] = action
        EventReporter.reportPath("unlock_challenge_inapp_push_click", params)
    }

    /**
     * Builds the view's bounds in screen coordinates, matching MotionEvent rawX and rawY.
     */
    private fun getViewRect(view: View): RectF {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0].toFloat()
        val top = location[1].toFloat()
        return RectF(left, top, left + view.width, top + view.height)
    }

    /** 启动倒计时 */
    private fun startTimer(entity: WelfareUnlockChallengeEntity) {
        // Returns without a job when no countdown is needed or the context is not a
        // LifecycleOwner; tvTimer then keeps its layout text, and onFinish closes the push as an
        // automatic dismissal.
        if (!UnlockChallengeDelegate.isNeedTiming(entity)) return
        val lifecycle = context as? LifecycleOwner ?: return
        val remainSeconds = UnlockChallengeDelegate.getRemainingSeconds(entity)
        timerJob = UnlockChallengeDelegate.startActTimer(
            lifecycle,
            remainSeconds,
            onTick = { formatted ->
                findViewById<ManropeBoldTextView>(R.id.tvTimer).text = formatted
            },
            onFinish = {
                timerJob?.cancel()
                timerJob = null
                dismiss(false)
            }
        )
    }

    /** 空点击监听 */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }
}
