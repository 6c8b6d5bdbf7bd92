/*
 * Pulses the view's alpha only while animation is wanted, no drawable is set and the view is
 * attached. Each hook that can change one of these three conditions calls updateAnimation, which
 * starts or clears the pulse.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView

/**
 * The image view an ad's picture loads into. Until the picture is there it pulses (when animation
 * is wanted), so the empty slot reads as loading.
 */
class ArmadaLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    private var needAnimation = true

    fun setNeedAnimation(needAnimation: Boolean) {
        this.needAnimation = needAnimation
        updateAnimation()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    /**
     * The pulse is cleared before detaching; onAttachedToWindow starts it again if the view still
     * has no drawable.
     */
    override fun onDetachedFromWindow() {
        clearAnimation()
        super.onDetachedFromWindow()
    }

    private fun updateAnimation() {
        if (needAnimation && drawable == null && isAttachedToWindow) {
            // When an animation is already set, it is left running, so repeated calls do not
            // restart the pulse at full opacity.
            if (animation == null) {
                // Fades from full to 0.4 opacity in 800 ms, then back, and repeats until cleared.
                startAnimation(AlphaAnimation(1f, 0.4f).apply {
                    duration = 800
                    repeatMode = Animation.REVERSE
                    repeatCount = Animation.INFINITE
                })
            }
        } else {
            clearAnimation()
        }
    }
}
