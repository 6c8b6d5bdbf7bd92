/*
 * Shows one level of a reading challenge: either a start label, or the level and chapter numbers,
 * with colors and decoration chosen by status. A status of 0 or below marks the current level and
 * shows a pulsing ripple. A positive status shows one of two bubble images. startRipple works only
 * after updateLevel has made the ripple visible, and the ripple loops until stopRipple. The
 * listener and the runnable restart it through the shared animatorSet.
 */
package com.daltedex.literaturemodule.welfare.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import app.util.json.DrawableUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinCondensedBoldTextView
import com.daltedex.library.view.textview.FugazOneRegularTextView
import com.daltedex.literaturemodule.R

class ReadingChallengeLevelView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Holds the running ripple set, or null when the ripple is stopped. The delayed runnable reads
     * this field when it fires.
     */
    private var animatorSet: AnimatorSet? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_reading_challenge_level, this)
    }

    fun updateLevel(status: Int, level: Int, chapter: Int) {
        // A level of zero or less shows the start label instead of the level and chapter row.
        if (level <= 0) {
            findViewById<DDinCondensedBoldTextView>(R.id.tvStart).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llContent).visibility = View.GONE
        } else {
            findViewById<DDinCondensedBoldTextView>(R.id.tvStart).visibility = View.GONE
            findViewById<FugazOneRegularTextView>(R.id.tvLevel).text = ResUtils.formatString(R.string.joy_welfare_180, level)
            findViewById<DDinCondensedBoldTextView>(R.id.tvChapter).text = ResUtils.formatString(R.string.joy_welfare_181, chapter)
            findViewById<LinearLayout>(R.id.llContent).visibility = View.VISIBLE
        }
        // The colors swap between the two cases. The current level gets white text and a pink
        // level number on a white pill. Other levels get pink text and a white level number on a
        // pink pill.
        if (status <= 0) {
            findViewById<DDinCondensedBoldTextView>(R.id.tvStart).setTextColor(Color.WHITE)
            findViewById<FugazOneRegularTextView>(R.id.tvLevel).setTextColor(Color.parseColor("#FF3789"))
            findViewById<FugazOneRegularTextView>(R.id.tvLevel).background = DrawableUtil.createRoundDrawable(Color.WHITE, 11)
            findViewById<DDinCondensedBoldTextView>(R.id.tvChapter).setTextColor(Color.WHITE)
        } else {
            val color = Color.parseColor("#FF2B8A")
            findViewById<DDinCondensedBoldTextView>(R.id.tvStart).setTextColor(color)
            findViewById<FugazOneRegularTextView>(R.id.tvLevel).setTextColor(Color.WHITE)
            findViewById<FugazOneRegularTextView>(R.id.tvLevel).background = DrawableUtil.createRoundDrawable(color, 11)
            findViewById<DDinCondensedBoldTextView>(R.id.tvChapter).setTextColor(color)
        }
        if (status <= 0) {
            findViewById<View>(R.id.vRipple).visibility = View.VISIBLE
            findViewById<View>(R.id.vCurrent).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.ivBubble).visibility = View.GONE
        } else {
            findViewById<View>(R.id.vRipple).visibility = View.GONE
            findViewById<View>(R.id.vCurrent).visibility = View.GONE
            // Status 1 picks the plain bubble; any other positive status, such as 2, picks the
            // done bubble.
            val res = if (status == 1) {
                R.drawable.reading_challenge_bubble
            } else {
                R.drawable.reading_challenge_bubble_done
            }
            findViewById<AppCompatImageView>(R.id.ivBubble).setBackgroundResource(res)
            findViewById<AppCompatImageView>(R.id.ivBubble).visibility = View.VISIBLE
        }
    }

    // Restarts the ripple one second after each run ends.
    private val rippleListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            findViewById<View>(R.id.vRipple)?.postDelayed(rippleRunnable, 1000)
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {}
    }

    /**
     * Restarts the same set, so the ripple repeats every two seconds: one second of animation,
     * then one second of pause.
     */
    private val rippleRunnable = Runnable {
        animatorSet?.start()
    }

    fun startRipple() {
        // Only the current level, with status 0 or below, has a visible ripple, so this call does
        // nothing for other levels.
        if (findViewById<View>(R.id.vRipple).visibility != View.VISIBLE) {
            return
        }
        val animAlpha = ObjectAnimator.ofFloat(findViewById<View>(R.id.vRipple),"alpha", *floatArrayOf(0.2f, 0.0f))
        // The four scale values split the second into three equal linear parts. The scale goes
        // from 0.778 to 0.889 in the first third, reaches 1.0 in the second, and holds there while
        // the alpha finishes fading from 0.2 to 0.
        val animScaleX = ObjectAnimator.ofFloat(findViewById<View>(R.id.vRipple), "scaleX", 0.778f, 0.889f, 1.0f, 1.0f)
        val animScaleY = ObjectAnimator.ofFloat(findViewById<View>(R.id.vRipple), "scaleY", 0.778f, 0.889f, 1.0f, 1.0f)
        animatorSet = AnimatorSet().apply {
            playTogether(animAlpha, animScaleX, animScaleY)
            duration = 1000
            interpolator = LinearInterpolator()
            addListener(rippleListener)
        }
        animatorSet?.start()
    }

    fun stopRipple() {
        // Removing the callback stops a restart that is already pending. cancel also triggers
        // onAnimationEnd, which posts the runnable again. Clearing animatorSet makes that later
        // run do nothing.
        findViewById<View>(R.id.vRipple)?.removeCallbacks(rippleRunnable)
        animatorSet?.cancel()
        animatorSet = null
    }
}
