/*
 * Shows a floating icon for one HomeFloatBean at a time, chosen from the beans whose needShow
 * accepts the current page, and cycles through them on a timer with a cross-fade. setPage and
 * reloadBeans rebuild the list and choose the current bean, and refreshView binds it to the icon
 * and the indicator. scheduleRotation posts rotateRunnable, which calls animateToBean, and the
 * animation listener refreshes the view and reschedules when the fade ends. Pausing slides the
 * view partly off to the right and stops the timer, keeping the time already waited so the next
 * rotation only waits for the remainder.
 */
package com.daltedex.literaturemodule.home.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.dimen.DimenUtils
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.home.HomeFloatBean
import com.daltedex.literaturemodule.utils.DoubleClickChecker

class HomeFloatView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attributeSet, defStyle), View.OnClickListener {

    /**
     * Last value given to setBottomMargin; a call with the same type changes nothing.
     */
    private var pageType: Int = 0
    private var autoRotate = false
    private var paused = false

    private var pageId = 1

    private var floatBeans = mutableListOf<HomeFloatBean>()
    private var currentBean: HomeFloatBean? = null

    /**
     * Last bean shown on each page id, used to restore it when the page returns and to avoid
     * recording the same show twice.
     */
    private val lastShownBeans = mutableMapOf<Int, HomeFloatBean>()
    private var firstShow = true

    /**
     * True while the cross-fade runs; clicks, pausing logic and scheduling all wait for it to end.
     */
    private var animating = false
    private var animatorSet: AnimatorSet? = null
    private var floatAnimator: AnimatorSet? = null

    /**
     * elapsedTime gathers the time already waited before the timer was stopped; startTime is the
     * moment of the last schedule, or 0 when no timer is counting.
     */
    private var elapsedTime = 0L
    private var startTime = 0L

    /**
     * Clears the timing first, since the wait has ended, then advances to the bean after the
     * current one. It wraps to the first bean after the last, and also goes to the first when the
     * current bean is no longer in the list.
     */
    private val rotateRunnable = Runnable {
        elapsedTime = 0
        startTime = 0
        if (!autoRotate) return@Runnable
        if (paused) return@Runnable
        if (animating) return@Runnable
        floatBeans.takeIf { it.size > 1 }?.let { floats ->
            currentBean?.also { bean ->
                val index = floats.indexOf(bean)
                var next: HomeFloatBean?
                if (index >= 0) {
                    next = floats.getOrNull(index + 1) ?: floats.firstOrNull()
                } else {
                    next = floats.firstOrNull()
                }
                if (next == null) return@Runnable
                animateToBean(next!!)
            }
        }
    }

    /**
     * Posted 700 ms after unpausing: slides the view back in and restarts the timer.
     */
    private val resumeRunnable = Runnable {
        showFloat()
        scheduleRotation()
    }

    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            animating = true

            findViewById<ImageView>(R.id.floatIcon_Anim).visibility = View.VISIBLE
        }

        // Puts the new bean's image on the main icon and hides the overlay, then starts the wait
        // for the next rotation.
        override fun onAnimationEnd(animator: Animator) {
            animatorSet = null

            refreshView()

            animating = false

            scheduleRotation()
        }

        // Only restores the icon. A cancel comes from stopRotation, whose caller decides whether
        // to schedule again.
        override fun onAnimationCancel(animator: Animator) {
            refreshView()

            animating = false
        }

        override fun onAnimationRepeat(animator: Animator) {
        }

    }

    init {
        inflate(context, R.layout.view_home_float, this)

        findViewById<AppCompatImageView>(R.id.floatIcon).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.floatClose).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        if (paused) return
        if (animating) return
        // Taps repeated within the checker's window are dropped, along with taps while paused or
        // mid-fade.
        if (DoubleClickChecker.instance.isDoubleClick(1000, view)) return
        val id = view?.id ?: return
        when (id) {
            R.id.floatIcon -> currentBean?.also {
                // After the bean's own action finishes, the list is rebuilt because that bean may
                // no longer need showing.
                it.onClickAction(context, pageId) {
                    reloadBeans()
                }
            }

            R.id.floatClose -> {
                currentBean?.also {
                    it.onClickClose()
                }

                reloadBeans()
            }
        }
    }

    /**
     * Adds the time waited since startTime to elapsedTime, so scheduleRotation can later wait only
     * for what remains.
     */
    private fun stopRotation() {
        removeCallbacks(rotateRunnable)
        animatorSet?.cancel()
        animatorSet = null
        if (startTime > 0) {
            elapsedTime += SystemClock.elapsedRealtime() - startTime
            startTime = 0
        }
    }

    private fun refreshView() {
        // With nothing to show, the page's remembered bean is forgotten and the view is hidden.
        if (floatBeans.isEmpty()) {
            lastShownBeans.remove(pageId)
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        val bean = currentBean ?: return
        findViewById<AppCompatImageView>(R.id.floatIcon).setImageResource(bean.getResource())
        findViewById<AppCompatImageView>(R.id.floatIcon).setAlpha(1f)
        findViewById<AppCompatImageView>(R.id.floatIcon_Anim).visibility = View.GONE

        // A show is recorded the first time after a page change, or when the bean differs from the
        // last one shown on this page.
        if (firstShow || bean != lastShownBeans[pageId]) {
            bean.onRecordShow()
        }
        firstShow = false
        lastShownBeans[pageId] = bean

        if (floatBeans.size > 1) {
            val index = floatBeans.indexOf(bean).coerceAtLeast(0)
            findViewById<HomeFloatIndicator>(R.id.floatIndicator).setIndicator(floatBeans.size, index)
            findViewById<HomeFloatIndicator>(R.id.floatIndicator).visibility = View.VISIBLE
        } else {
            findViewById<HomeFloatIndicator>(R.id.floatIndicator).visibility = View.GONE
        }
    }

    /**
     * Does nothing unless rotation is on, the view isn't paused or animating, and there are at
     * least two beans. For example, with a 5000 ms delay and 2000 ms already waited, the next
     * rotation fires after 3000 ms.
     */
    private fun scheduleRotation() {
        removeCallbacks(rotateRunnable)
        if (!autoRotate) return
        if (paused) return
        if (animating) return
        if (floatBeans.size <= 1) return
        val delay = EzUtil.instance.getHomeFloatShowTime() * 1000L
        // Resume with the time left over from an interrupted rotation
        val startDelay = if (elapsedTime > 0) (delay - elapsedTime).coerceAtLeast(0) else delay
        startTime = SystemClock.elapsedRealtime()
        postDelayed(rotateRunnable, startDelay)
    }

    fun setAutoRotate(value: Boolean) {
        autoRotate = value

        if (autoRotate) {
            scheduleRotation()
        } else {
            stopRotation()
        }
    }

    /** Same as [setPaused]. */
    var isPause: Boolean
        get() = paused
        set(value) = setPaused(value)

    /**
     * Ignored when no bean is shown. Any pending resume is cancelled first, so a quick pause after
     * an unpause does not slide the view back in.
     */
    fun setPaused(value: Boolean) {
        if (currentBean == null) return

        if (paused == value) return
        paused = value

        removeCallbacks(resumeRunnable)
        if (paused) {
            stopRotation()
            hideFloat()
        } else {
            postDelayed(resumeRunnable, 700)
        }
    }

    /**
     * Moves on to the bean after the current one in the old list, or to the first new bean if that
     * one is no longer needed. The timer is reset, and the next rotation is scheduled when the
     * fade ends.
     */
    private fun reloadBeans() {
        stopRotation()
        val beans = mutableListOf<HomeFloatBean>()
        HomeFloatBean.values().forEach {
            if (it.needShow(pageId)) {
                beans.add(it)
            }
        }
        if (beans.isEmpty()) {
            currentBean = null
            floatBeans = beans

            refreshView()
        } else {
            var current: HomeFloatBean? = null
            currentBean?.also { bean ->
                val index = floatBeans.indexOf(bean)
                if (index >= 0) {
                    current = floatBeans.getOrNull(index + 1) ?: floatBeans.firstOrNull()
                }
            }
            if (current == null || !beans.contains(current)) {
                current = beans.firstOrNull()
            }
            currentBean = current
            floatBeans = beans

            if (current == null) {
                refreshView()
            } else {
                elapsedTime = 0
                startTime = 0

                animateToBean(current!!)
            }
        }
    }

    /**
     * Switching to another page without a bean unpauses the view and forces the next show to be
     * recorded. The page's last shown bean is restored if it is still needed; otherwise the first
     * bean is shown, with no cross-fade.
     */
    fun setPage(id: Int, bean: HomeFloatBean? = null) {
        stopRotation()
        if (pageId != id) {
            if (bean == null) {
                setPaused(false)
            }
            firstShow = true
        }
        pageId = id
        val beans = mutableListOf<HomeFloatBean>()
        HomeFloatBean.values().forEach {
            if (it.needShow(id)) {
                beans.add(it)
            }
        }
        var current = lastShownBeans[id]?.takeIf {
            beans.contains(it)
        } ?: beans.firstOrNull()
        currentBean = current
        floatBeans = beans
        refreshView()
        scheduleRotation()
    }

    /**
     * The duration scales with alpha: at 0.5 the slide takes 300 ms, at 0.75 it takes 150 ms, and
     * at 1 the view just snaps into place.
     */
    private fun showFloat() {
        clearAnimation()
        floatAnimator?.cancel()
        val fromAlpha = alpha
        val fromTranslationX = translationX
        // Duration scales with how far the view is from fully shown
        val interval = (300 * (2 - fromAlpha * 2)).toLong()
        if (interval == 0L) {
            alpha = 1f
            translationX = 0f
            return
        }
        val alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", fromAlpha, 1f)
        val translationAnimator = ObjectAnimator.ofFloat(this, "translationX", fromTranslationX, 0f)
        floatAnimator = AnimatorSet().apply {
            playTogether(alphaAnimator, translationAnimator)
            duration = interval
            start()
        }
    }

    /**
     * The view ends 58 dp to the right at half alpha. The duration is 300 ms from alpha 1 and 0 ms
     * from 0.5 or below, in which case it jumps there.
     */
    private fun hideFloat() {
        clearAnimation()
        floatAnimator?.cancel()
        val fromAlpha = alpha
        val fromTranslationX = translationX
        val toTranslationX = DimenUtils.dpToPx(58).toFloat()
        // Duration scales with how far the view is from the half-hidden state
        val interval = (300 * (2 * fromAlpha - 1)).toLong()
        if (interval <= 0) {
            alpha = 0.5f
            translationX = toTranslationX
            return
        }
        val alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", fromAlpha, 0.5f)
        val translationAnimator = ObjectAnimator.ofFloat(this, "translationX", fromTranslationX, toTranslationX)
        floatAnimator = AnimatorSet().apply {
            playTogether(alphaAnimator, translationAnimator)
            duration = interval
            start()
        }
    }

    /**
     * currentBean changes at once, but the main icon keeps the old image until the animation ends
     * or is cancelled. The new image fades in on the overlay over 600 ms.
     */
    private fun animateToBean(bean: HomeFloatBean) {
        currentBean = bean
        findViewById<AppCompatImageView>(R.id.floatIcon_Anim).setImageResource(bean.getResource())
        val mainAlphaAnimator =
            ObjectAnimator.ofFloat(findViewById<AppCompatImageView>(R.id.floatIcon), "alpha", 1f, 0f)
        val animAlphaAnimator =
            ObjectAnimator.ofFloat(findViewById<AppCompatImageView>(R.id.floatIcon_Anim), "alpha", 0f, 0.75f, 1f)
        animatorSet = AnimatorSet().apply {
            playTogether(mainAlphaAnimator, animAlphaAnimator)
            addListener(animatorListener)
            duration = 600
            start()
        }
    }

    /**
     * The margin is 50 + type + 16 dp, or 50 + 80 + 10 = 140 dp when type is 80; for example, type
     * 56 gives 122 dp.
     */
    fun setBottomMargin(type: Int) {
        if (type == pageType) return
        pageType = type
        val bottom = 50 + type + if (type != 80) 16 else 10
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            bottomMargin = DimenUtils.dpToPx(bottom)
            layoutParams = this
        }
    }

    companion object HomeFloatEventPoster {
        /**
         * Broadcasts the flag as the string "true" or "false" on the "RX_HOME_FLOAT" event.
         */
        fun postState(value: Boolean) {
            RxEventBus.getInstance().post("RX_HOME_FLOAT", if (value) "true" else "false")
        }

        /** A list under the float started (true) or stopped (false) scrolling: the float hides meanwhile. */
        fun setScrolling(scrolling: Boolean) = postState(scrolling)

        /**
         * Posts the same event as setScrolling.
         */
        fun setListScrolling(scrolling: Boolean) = postState(scrolling)
    }
}
