/*
 * Shows one prize slot of the festival draw wheel: an icon, a number and a label, chosen from the
 * item's type string. bindItem takes one branch per known type and writes all three child views in
 * it. Each child is looked up through getCachedView, which memoizes findViewById results by id.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.view.textview.DDinProRegularTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalDrawItem

class FestivalDrawItemView(context: Context, attrs: AttributeSet?) :
	ConstraintLayout(context, attrs) {

	init {
		LayoutInflater.from(context).inflate(R.layout.view_festival_draw_item, this)
	}

	fun bindItem(item: WelfareActFestivalDrawItem) {
		// Only the four type strings below are handled. Any other type leaves the icon, number and
		// label as the layout or an earlier bind left them.
		when (item.type) {
			"coupon" -> {
				getCachedView(R.id.draw_item_icon)?.takeIf { it is AppCompatImageView }?.also {
					(it as AppCompatImageView).setImageResource(R.drawable.act_thanksgiving_draw_item_coupons)
				}
				getCachedView(R.id.draw_item_number)?.takeIf { it is ManropeBoldTextView }?.also {
					(it as ManropeBoldTextView).text = item.num.toString() + "%"
				}
				getCachedView(R.id.draw_item_type)?.takeIf { it is DDinProRegularTextView }?.also {
					(it as DDinProRegularTextView).setText(R.string.joy_coin_034)
				}
			}
			"coins" -> {
				// Coins and big coins share the same label string and differ only in the icon.
				getCachedView(R.id.draw_item_icon)?.takeIf { it is AppCompatImageView }?.also {
					(it as AppCompatImageView).setImageResource(R.drawable.act_thanksgiving_draw_item_coins)
				}
				getCachedView(R.id.draw_item_number)?.takeIf { it is ManropeBoldTextView }?.also {
					(it as ManropeBoldTextView).text = item.num.toString()
				}
				getCachedView(R.id.draw_item_type)?.takeIf { it is DDinProRegularTextView }?.also {
					(it as DDinProRegularTextView).setText(R.string.joy_coin_056)
				}
			}
			"unlock_coupon" -> {
				getCachedView(R.id.draw_item_icon)?.takeIf { it is AppCompatImageView }?.also {
					(it as AppCompatImageView).setImageResource(R.drawable.act_thanksgiving_draw_item_unlock_tickets)
				}
				getCachedView(R.id.draw_item_number)?.takeIf { it is ManropeBoldTextView }?.also {
					(it as ManropeBoldTextView).text = item.num.toString()
				}
				getCachedView(R.id.draw_item_type)?.takeIf { it is DDinProRegularTextView }?.also {
					(it as DDinProRegularTextView).setText(R.string.joy_unlock_ticket_001)
				}
			}
			"big_coins" -> {
				getCachedView(R.id.draw_item_icon)?.takeIf { it is AppCompatImageView }?.also {
					(it as AppCompatImageView).setImageResource(R.drawable.act_thanksgiving_draw_item_big_coins)
				}
				// The unlock-coupon and big-coin branches also print num without a suffix.
				getCachedView(R.id.draw_item_number)?.takeIf { it is ManropeBoldTextView }?.also {
					(it as ManropeBoldTextView).text = item.num.toString()
				}
				getCachedView(R.id.draw_item_type)?.takeIf { it is DDinProRegularTextView }?.also {
					(it as DDinProRegularTextView).setText(R.string.joy_coin_056)
				}
			}
		}
	}

	private var viewCache: HashMap<Int, View?>? = null

	/**
	 * An id that isn't found is cached as null, and a null entry counts as a miss, so that id is
	 * looked up again on each call.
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
