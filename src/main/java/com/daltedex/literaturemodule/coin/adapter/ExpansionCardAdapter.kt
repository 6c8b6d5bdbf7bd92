/*
 * Lists expansion-card SKUs with CardViewHolder and can flash the first card's selection marker.
 * convert records that marker once, when position 0 is first bound, and playHighlightAnimation
 * does nothing before then. The listener shows the marker when the animation starts and hides it
 * when it ends.
 */
package com.daltedex.literaturemodule.coin.adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.literaturemodule.R

class ExpansionCardAdapter(data: List<JLPurchaseSkuBookCoins>)
    : BaseQuickAdapter<JLPurchaseSkuBookCoins, CardViewHolder>(R.layout.item_expansion_card_sku, data) {
    private var highlightView: View? = null
    private var highlightAnimator: ObjectAnimator? = null

    fun playHighlightAnimation() {
        val animView = highlightView ?: return
        // Six keyframes spread over 1000 ms give five 200 ms steps: hidden, fade in, fully shown,
        // fade out, hidden. With repeatCount 2 the cycle runs three times, 3 s in all.
        val animator = ObjectAnimator.ofFloat(animView, "alpha", 0f, 0f, 1f, 1f, 0f, 0f)
        animator.duration = 1000
        animator.repeatCount = 2
        animator.interpolator = LinearInterpolator()
        animator.addListener(HighlightAnimatorListener(animView))
        highlightAnimator = animator
        animator.start()
    }

    fun clearHighlightAnimation() {
        // Cancelling also makes the animator call onAnimationEnd, so the listener hides the
        // marker.
        highlightAnimator?.cancel()
        highlightAnimator = null
        highlightView?.clearAnimation()
    }

    override fun convert(helper: CardViewHolder?, item: JLPurchaseSkuBookCoins?) {
        if (item == null) return
        helper?.bind(item)
        if (helper != null) {
            // Only the first binding of position 0 is kept; later rebinds do not replace it.
            if (helper.bindingAdapterPosition == 0 && highlightView == null) {
                highlightView = helper.selectedView
            }
        }
    }

    private class HighlightAnimatorListener(private val view: View) : Animator.AnimatorListener {

        override fun onAnimationEnd(animation: Animator?) {
            view.visibility = View.GONE
        }

        override fun onAnimationStart(animation: Animator?) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }
    }
}
