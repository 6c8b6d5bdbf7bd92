/*
 * Renders one day of a continuous-reading reward row from one ContinueReadTaskStep and from the
 * item's position relative to the current day. The row shows a day label, a coin icon, a reward
 * amount, and either a done state or a selected state. bindTaskStep first puts every
 * state-dependent view back to its default look and then applies the past-day or current-day
 * overrides, so the same view can be bound again with different data. Every child lookup goes
 * through getCachedView, which memoizes findViewById results by id.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProExtraBoldTextView
import com.daltedex.library.view.textview.DDinProMediumTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTaskStep

class ContinueReadTaskItemView(context: Context, attrs: AttributeSet?) :
	ConstraintLayout(context, attrs) {

	init {
		View.inflate(context, R.layout.item_continue_reading_gift_task, this)
	}

	fun bindTaskStep(position: Int, currentDaysPos: Int, taskStep: ContinueReadTaskStep) {
		getCachedView(R.id.tv_day)?.takeIf { it is DDinProMediumTextView }?.also {
			(it as DDinProMediumTextView).text = when {
				// Today is checked before tomorrow, so a step flagged as both shows the today
				// label. A step that is neither shows the raw day text.
				taskStep.isToday == 1 -> ResUtils.getString2(R.string.joy_tasks_001)
				taskStep.isTomorrow -> ResUtils.getString2(R.string.joy_welfare_020)
				else -> taskStep.day
			}
		}
		// Only the item at index 2 shows the multi-coin icon; every other index shows the single
		// coin.
		if (position == 2) {
			getCachedView(R.id.iv_multi_coins)?.takeIf { it is ImageView }?.also {
				(it as ImageView).visibility = View.VISIBLE
			}
			getCachedView(R.id.iv_single_coin)?.takeIf { it is ImageView }?.also {
				(it as ImageView).visibility = View.GONE
			}
		} else {
			getCachedView(R.id.iv_multi_coins)?.takeIf { it is ImageView }?.also {
				(it as ImageView).visibility = View.GONE
			}
			getCachedView(R.id.iv_single_coin)?.takeIf { it is ImageView }?.also {
				(it as ImageView).visibility = View.VISIBLE
			}
		}
		getCachedView(R.id.tv_amount)?.takeIf { it is DDinProExtraBoldTextView }?.also {
			(it as DDinProExtraBoldTextView).text = "+" + taskStep.totalRewardNum
			it.setTextColor(Color.parseColor("#AC1648"))
		}
		// This reset block restores the default colors, hidden overlays and normal background on
		// every bind, so a previous done or selected state doesn't stay on the view.
		getCachedView(R.id.tv_day)?.takeIf { it is DDinProMediumTextView }?.also {
			(it as DDinProMediumTextView).setTextColor(Color.parseColor("#E2618C"))
		}
		getCachedView(R.id.fl_task_done)?.takeIf { it is FrameLayout }?.also {
			(it as FrameLayout).visibility = View.GONE
		}
		getCachedView(R.id.iv_select_shape)?.takeIf { it is ImageView }?.also {
			(it as ImageView).visibility = View.GONE
		}
		getCachedView(R.id.container)?.takeIf { it is ConstraintLayout }?.also {
			(it as ConstraintLayout).setBackgroundResource(R.drawable.shape_continue_reading_gift_task_item_bg)
		}
		when {
			// Example with currentDaysPos 3: positions 0 to 2 get the done overlay, with the check
			// icon only when isFinished is 1. Position 3 gets the selected shape, colors and
			// background. Positions 4 and up keep the defaults set above.
			position < currentDaysPos -> {
				getCachedView(R.id.fl_task_done)?.takeIf { it is FrameLayout }?.also {
					(it as FrameLayout).visibility = View.VISIBLE
				}
				getCachedView(R.id.iv_task_done)?.takeIf { it is ImageView }?.also {
					(it as ImageView).visibility =
						if (taskStep.isFinished == 1) View.VISIBLE else View.GONE
				}
			}
			position == currentDaysPos -> {
				getCachedView(R.id.iv_select_shape)?.takeIf { it is ImageView }?.also {
					(it as ImageView).visibility = View.VISIBLE
				}
				getCachedView(R.id.tv_day)?.takeIf { it is DDinProMediumTextView }?.also {
					(it as DDinProMediumTextView).setTextColor(Color.parseColor("#FFFFFF"))
				}
				getCachedView(R.id.tv_amount)?.takeIf { it is DDinProExtraBoldTextView }?.also {
					(it as DDinProExtraBoldTextView).setTextColor(Color.parseColor("#FFE829"))
				}
				getCachedView(R.id.container)?.takeIf { it is ConstraintLayout }?.also {
					(it as ConstraintLayout).setBackgroundResource(R.drawable.shape_continue_reading_gift_task_item_select_bg)
				}
			}
		}
	}

	private var viewCache: HashMap<Int, View?>? = null

	/**
	 * A missing id is stored as null, and a null entry counts as a miss, so that id is looked up
	 * again on each call instead of being remembered as absent.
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
