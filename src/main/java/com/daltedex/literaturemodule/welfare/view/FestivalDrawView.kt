/*
 * Drives a festival lucky-draw wheel of eight prize slots, from the tap to the reward display.
 * bindDrawItems fills in the chance count and the slots and stores the callback, and a tap on the
 * anchor reports state 0 through that callback. onDrawResult takes the draw outcome, picks the
 * slot, keeps the reward and starts an animation chain. The chain runs a scale pulse, then a
 * flickering panel alongside a decelerating spin, then the highlight and showRewardResult, which
 * ends by reporting state 1. reset returns the panel, the anchor rotation and the highlight to
 * their idle look.
 */
package com.daltedex.literaturemodule.welfare.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalDrawItem
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import com.daltedex.literaturemodule.welfare.festival.bean.ActFestivalDrawResult
import com.daltedex.literaturemodule.welfare.festival.dialog.ActThanksGivingDrawDialog

class FestivalDrawView(context: Context, attrs: AttributeSet?) :
	ConstraintLayout(context, attrs) {

	init {
		LayoutInflater.from(context).inflate(R.layout.view_festival_draw, this)
		getCachedView(R.id.draw_anchor)?.takeIf { it is ConstraintLayout }?.also {
			(it as ConstraintLayout).setOnClickListener {
				// resultCallback is read when the anchor is tapped, so taps that come before
				// bindDrawItems stores a callback do nothing.
				resultCallback?.invoke(0)
			}
		}
	}

	/**
	 * Receives 0 when the anchor is tapped, and 1 once a draw's reward has been shown or its
	 * dialog dismissed.
	 */
	private var resultCallback: ((state: Int) -> Unit)? = null

	/**
	 * Index of the drawn reward in drawTable, used as the slot to stop on; it is 0 when the reward
	 * is not found.
	 */
	private var selectedIndex: Int = 0
	private var pendingReward: WelfareActFestivalRewardItem? = null

	private var panelSelected: Boolean = false

	// base step in milliseconds for all draw animation timings
	private val timeUnit = 34L

	/**
	 * pendingReward is cleared before use, so a reward is shown only once. Coins get an analytics
	 * event and a toast at once; num 50, for example, reports type coin50. State 1 then follows 12
	 * units (408 ms) later. Other reward types open the draw dialog after the same delay and
	 * report 1 when it is dismissed, or report 1 directly if the context is not a
	 * FragmentActivity. With no pending reward, 1 is reported immediately.
	 */
	private fun showRewardResult() {
		pendingReward?.also { reward ->
			pendingReward = null
			if (reward.type == "coins") {
				EventReporter.reportPath("newyear_coin_toast_show", mapOf("type" to "coin${reward.num}", "coin_num" to reward.num))
				ToastUtils.showWelfareRewardToast(context, reward.num, R.drawable.book_big_coins)
			}
			postDelayedOnLifecycle(timeUnit * 12) {
				if (reward.type == "coins") {
					resultCallback?.invoke(1)
				} else {
					((context as? FragmentActivity))?.also {
						ActThanksGivingDrawDialog.newInstance(it.supportFragmentManager, reward).setDismissCallback(object : BaseDialogFragment.DismissCallback {
							override fun onDismissResult(result: Boolean) {
								resultCallback?.invoke(1)
							}

						})
					} ?: resultCallback?.invoke(1)
				}
			}
		} ?: resultCallback?.invoke(1)
	}

	private fun setPanelBackground(selected: Boolean) {
		// The image swap is skipped when the panel is already in the requested state, because the
		// flicker calls this on every animation frame.
		if (panelSelected == selected) {
			return
		}
		getCachedView(R.id.draw_panel)?.takeIf { it is AppCompatImageView }?.also {
			if (selected) {
				(it as AppCompatImageView).setImageResource(R.drawable.act_thanksgiving_draw_panel_2)
			} else {
				(it as AppCompatImageView).setImageResource(R.drawable.act_thanksgiving_draw_panel)
			}
		}
		panelSelected = selected
	}

	private fun startScaleAnimation() {
		getCachedView(R.id.draw_anchor)?.takeIf { it is ConstraintLayout }?.also {
			// Both axes pulse from 1 to 0.9 to 1.2 and back over 15 units (510 ms); the spin
			// starts only when this pulse ends.
			val scaleX1 = ObjectAnimator.ofFloat(it, "scaleX", 1f, 0.9f, 1.2f, 1f)
			val scaleY1 = ObjectAnimator.ofFloat(it, "scaleY", 1f, 0.9f, 1.2f, 1f)
			AnimatorSet().apply {
				this.duration = timeUnit * 15
				interpolator = LinearInterpolator()
				playTogether(scaleX1, scaleY1)
				addListener(object : Animator.AnimatorListener {
					override fun onAnimationRepeat(animation: Animator?) {
					}

					override fun onAnimationEnd(animation: Animator?) {
						startRotationAnimation()
					}

					override fun onAnimationCancel(animation: Animator?) {
					}

					override fun onAnimationStart(animation: Animator?) {
					}

				})
				start()
			}
		}
	}

	private fun startRotationAnimation() {
		// Odd values light the panel and even values dim it, giving seven flashes over 98 units
		// (3332 ms) after a 10-unit delay. The final value, 14, is even, so the panel ends dimmed.
		ValueAnimator.ofInt(1, 14).apply {
			this.startDelay = timeUnit * 10
			this.duration = timeUnit * 98
			this.interpolator = LinearInterpolator()
			addUpdateListener {
				val updateValue = it.animatedValue as Int
				val panelHighlight = updateValue % 2 == 1
				setPanelBackground(panelHighlight)
			}
			start()
		}
		// each of the 8 slots spans 45 degrees; stop at the middle of the selected one
		(0f + selectedIndex * 45 + 22.5f).also { rotationStop ->
			getCachedView(R.id.draw_anchor)?.takeIf { it is ConstraintLayout }?.also {
				// five full turns before settling on the selected slot
				val rotation = ObjectAnimator.ofFloat(it, "rotation", 0f, 360f * 5 + rotationStop)
				// For selectedIndex 3, the anchor turns from 0 to 1800 + 135 + 22.5 = 1957.5
				// degrees. It starts 13 units after the pulse ends and runs 115 units (3910 ms),
				// so it ends at 128 units, after the flicker ends at 108.
				rotation.startDelay = timeUnit * 13
				rotation.duration = timeUnit * 115
				rotation.interpolator = DecelerateInterpolator()
				rotation.addListener(object : Animator.AnimatorListener {
					override fun onAnimationRepeat(animation: Animator?) {
					}

					override fun onAnimationEnd(animation: Animator?) {
						showHighlight()
						showRewardResult()
					}

					override fun onAnimationCancel(animation: Animator?) {
					}

					override fun onAnimationStart(animation: Animator?) {
					}

				})
				rotation.start()
			}
		}
	}

	private fun showHighlight() {
		(0f + selectedIndex * 45).also { rotationStop ->
			getCachedView(R.id.draw_highlight)?.takeIf { it is ImageView }?.also {
				(it as View).pivotX = 0f
				// The highlight pivots on its bottom-left corner and turns to selectedIndex * 45,
				// without the half-slot offset used for the anchor. Its height is read here, so
				// the highlight view must already be laid out.
				it.pivotY = it.height.toFloat()
				it.rotation = rotationStop
				it.visibility = View.VISIBLE
			}
		}
	}

	/**
	 * Resolved once on first access; the list is fixed at eight slots, in draw_item0 to draw_item7
	 * order.
	 */
	private val drawItems: List<FestivalDrawItemView?> by lazy {
		listOf(
			getCachedView(R.id.draw_item0) as FestivalDrawItemView?,
			getCachedView(R.id.draw_item1) as FestivalDrawItemView?,
			getCachedView(R.id.draw_item2) as FestivalDrawItemView?,
			getCachedView(R.id.draw_item3) as FestivalDrawItemView?,
			getCachedView(R.id.draw_item4) as FestivalDrawItemView?,
			getCachedView(R.id.draw_item5) as FestivalDrawItemView?,
			getCachedView(R.id.draw_item6) as FestivalDrawItemView?,
			getCachedView(R.id.draw_item7) as FestivalDrawItemView?
		)
	}

	fun bindDrawItems(chance: Int, rewards: List<WelfareActFestivalDrawItem>?, callback: (state: Int) -> Unit) {
		getCachedView(R.id.draw_anchor_chance)?.takeIf { it is DDinProBoldTextView }?.also {
			(it as DDinProBoldTextView).text = chance.toString()
		}
		// getOrNull skips rewards beyond the eighth; with fewer rewards, the remaining slots keep
		// their earlier content.
		rewards?.forEachIndexed { index, reward ->
			drawItems.getOrNull(index)?.bindItem(reward)
		}
		resultCallback = callback
	}

	fun onDrawResult(reward: ActFestivalDrawResult) {
		// A missing festival config or drawTable yields 0. An id not in the table gives -1, which
		// is clamped to 0 below, so the wheel then stops on the first slot.
		val selectedIdx = ActFestivalDelegate.instance.getThanksGiving()?.drawTable?.indexOfFirst { it.id == reward.rewardId } ?: 0
		selectedIndex = if (selectedIdx < 0) 0 else selectedIdx
		pendingReward = reward.rewardItem
		startScaleAnimation()
	}

	/**
	 * The anchor rotation is set straight back to 0 without animating. The highlight is hidden
	 * with INVISIBLE, so it keeps its layout space.
	 */
	fun reset() {
		setPanelBackground(false)
		getCachedView(R.id.draw_anchor)?.takeIf { it is ConstraintLayout }?.also {
			(it as View).rotation = 0f
		}
		getCachedView(R.id.draw_highlight)?.takeIf { it is ImageView }?.also {
			(it as View).visibility = View.INVISIBLE
		}
	}

	private var viewCache: HashMap<Int, View?>? = null

	/**
	 * Missing ids are cached as null and, since null counts as a miss, looked up again on each
	 * call.
	 */
	fun getCachedView(viewId: Int): View? {
		var subViewCache: HashMap<Int, View?>? = viewCache ?: HashMap()
		viewCache = subViewCache

		var childView: View? = subViewCache!![viewId]
		if (null == childView) {
			childView = findViewById(viewId)
			subViewCache[viewId] = childView
		}

		return childView
	}
}
