/*
 * Renders the app's bottom tab bar and turns taps into numeric tab indexes for one registered
 * listener. It does not change its own highlight on a tap. The listener, or any other caller, must
 * call setSelectedItem to swap the icon, font and colour of the old and new tabs. Which optional
 * tab appears in the shared slot is decided from global feature flags, first in init and again
 * when the update methods are called. Badge methods show the shelf count and the welfare reward on
 * their tab labels.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.utils.BadgeUtils
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import kotlinx.android.synthetic.main.layout_bottom_navigation.*

class BottomNavigationView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    // Only one listener is kept; setting another replaces it, and until one is set taps are
    // ignored.
    private var listener: OnNavigationItemSelectedListener? = null
    // Both indexes start at -1, which matches no style case, so the first selection has no earlier
    // tab to restore.
    private var selectedItem = -1
    private var previousSelectedItem = -1

    // Click listeners can only be attached after inflate, because the synthetic view properties
    // read views from the inflated layout.
    init {
        inflate(context, R.layout.layout_bottom_navigation, this)
        item_store.setOnClickListener(this)
        item_shelf.setOnClickListener(this)
        // The welfare tab's visibility is decided only here, so a later change to the flag has no
        // effect on an existing view.
        item_welfare.visibility = if (EzUtil.isWelfareTestValue()) View.VISIBLE else View.GONE
        item_welfare.setOnClickListener(this)
        item_mine.setOnClickListener(this)
        updateTabVisibility()
    }

    fun hideShelfPoint() {
        tv_shelf_point.visibility = View.GONE
    }

    // Flags are checked in a fixed order: shorts, then festival, then search, then purchase act.
    // At most one of these four tabs is visible, and it is the first one whose flag is on. For
    // example, with shorts off and a valid festival, the festival tab shows and search stays
    // hidden even when its flag is on.
    fun updateTabVisibility() {
        val shortsEnabled = ShortsHelper.isShortsEnabled()
        val actValid = ActFestivalDelegate.isActValid
        val highSkuGuide = EzUtil.isHighSkuGuideEligible()
        val purchaseActEntity = PurchaseActDelegate.getEntity()
        val purchaseActEnabled = purchaseActEntity?.enableTab == true
        
        item_shorts.visibility = if (shortsEnabled) View.VISIBLE else View.GONE
        item_shorts.setOnClickListener(this)
        
        item_act_festival.visibility = if (actValid && !shortsEnabled) View.VISIBLE else View.GONE
        item_act_festival.setOnClickListener(this)
        
        item_search.visibility = if (highSkuGuide && !shortsEnabled && !actValid) View.VISIBLE else View.GONE
        item_search.setOnClickListener(this)
        
        item_purchase_act.visibility = if (purchaseActEnabled && !shortsEnabled && !actValid && !highSkuGuide) View.VISIBLE else View.GONE
        item_purchase_act.setOnClickListener(this)
    }

    // Shows or hides the purchase tab from the entity alone, without checking the other three
    // flags. The entrance-show event is tracked only on a GONE to VISIBLE change, so repeated
    // calls while the tab is visible log it once.
    fun updatePurchaseActTab() {
        val entity = PurchaseActDelegate.getEntity()
        if (entity?.enableTab == true) {
            if (item_purchase_act.visibility == View.GONE) {
                PurchaseActDelegate.trackEntranceShow("tab")
            }
            item_purchase_act.visibility = View.VISIBLE
            iv_purchase_act.setImageResource(PurchaseActDelegate.getActRes().tabIcon)
        } else {
            item_purchase_act.visibility = View.GONE
        }
    }

    // Maps each tab to the index the listener receives: shelf 0, store 1, mine 3, shorts 4,
    // welfare 5, purchase 6, search 7, festival 8. No tab sends 2.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.item_store -> listener?.onNavigationItemSelected(1)
            R.id.item_search -> listener?.onNavigationItemSelected(7)
            R.id.item_shorts -> listener?.onNavigationItemSelected(4)
            R.id.item_shelf -> listener?.onNavigationItemSelected(0)
            R.id.item_welfare -> listener?.onNavigationItemSelected(5)
            R.id.item_mine -> listener?.onNavigationItemSelected(3)
            R.id.item_purchase_act -> listener?.onNavigationItemSelected(6)
            R.id.item_act_festival -> {
                // The festival click is reported before the listener is called, so it is recorded
                // even when no listener is set.
                ActFestivalDelegate.reportEntranceClick("tab", "click")
                listener?.onNavigationItemSelected(8)
            }
        }
    }

    fun setOnNavigationItemSelectedListener(listener: OnNavigationItemSelectedListener) {
        this.listener = listener
    }

    // Selecting the current index returns at once, so neither the restyle nor
    // ContinueReadingHelper.dismiss runs again. The new tab is highlighted first and the previous
    // one restored, then the previous index is moved forward.
    fun setSelectedItem(index: Int) {
        if (index == selectedItem) {
            return
        }
        selectedItem = index
        applySelectedStyle(selectedItem)
        applyUnselectedStyle(previousSelectedItem)
        previousSelectedItem = selectedItem
        ContinueReadingHelper.dismiss()
    }

    // Index 6, index 8 and unknown indexes leave textView null, so nothing changes for them. The
    // parameter hides the field of the same name.
    private fun applySelectedStyle(selectedItem: Int) {
        var textView: TextView? = null
        when (selectedItem) {
            0 -> {
                textView = tv_shelf_title
                iv_shelf_icon.setImageResource(R.drawable.ic_main_tab_shelf_selected)
            }
            1 -> {
                textView = tv_store_title
                iv_store_icon.setImageResource(R.drawable.ic_main_tab_store_selected)
            }
            5 -> {
                textView = tv_welfare_title
                iv_welfare_icon.setImageResource(R.drawable.ic_main_tab_welfare_selected)
            }
            3 -> {
                textView = tv_mine_title
                iv_mine_icon.setImageResource(R.drawable.ic_main_tab_mine_selected)
            }
            4 -> {
                textView = tv_shorts_title
                iv_shorts_icon.setImageResource(R.drawable.ic_main_tab_shorts_selected)
            }
            7 -> {
                textView = tv_search_title
                iv_search_icon.setImageResource(R.drawable.ic_main_tab_search_selected)
            }
        }
        textView?.typeface = TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf")
        textView?.setTextColor(ResUtils.getColor(R.color.navigation_text_selected))
    }

    // Reverses applySelectedStyle for the same indexes, with the regular font, the normal colour
    // and the unselected icons.
    private fun applyUnselectedStyle(selectedItem: Int) {
        var textView: TextView? = null
        when (selectedItem) {
            0 -> {
                textView = tv_shelf_title
                iv_shelf_icon.setImageResource(R.drawable.ic_main_tab_shelf_unselected)
            }
            1 -> {
                textView = tv_store_title
                iv_store_icon.setImageResource(R.drawable.ic_main_tab_store_unselected)
            }
            5 -> {
                textView = tv_welfare_title
                iv_welfare_icon.setImageResource(R.drawable.ic_main_tab_welfare_unselected)
            }
            3 -> {
                textView = tv_mine_title
                iv_mine_icon.setImageResource(R.drawable.ic_main_tab_mine_unselected)
            }
            7 -> {
                textView = tv_search_title
                iv_search_icon.setImageResource(R.drawable.ic_main_tab_search_unselected)
            }
            4 -> {
                textView = tv_shorts_title
                iv_shorts_icon.setImageResource(R.drawable.ic_main_tab_shorts_unselected)
            }
        }
        textView?.typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
        textView?.setTextColor(ResUtils.getColor(R.color.navigation_text_normal))
    }

    // Counts above 99 are capped. For example, 150 becomes 99, and that value goes to the app
    // badge and is saved for the shelf. The label shows a fixed string resource, not the number.
    // Zero or a negative count hides the dot and clears the badge, but saves nothing.
    fun setUpdateBadgeCount(num: Int) {
        var mNum: Int
        // 最大显示99
        mNum = if (num > 99) {
            99
        } else {
            num
        }
        if (mNum > 0) {
            tv_shelf_point.visibility = View.VISIBLE
            tv_shelf_point.text = resources.getString(R.string.joy_ongoing_004)
            BadgeUtils.updateBadge(mNum)
            BadgeUtils.saveShelfNum(mNum)
        } else {
            tv_shelf_point.visibility = View.GONE
            BadgeUtils.updateBadge(0)
        }
    }

    // A valid festival always hides search. Otherwise search returns only when the guide flag is
    // on and shorts is off; the purchase tab is not rechecked here.
    fun updateActFestivalTab() {
        val actValid = ActFestivalDelegate.isActValid
        if (actValid) {
            if (item_act_festival.visibility == View.GONE) {
                ActFestivalDelegate.reportEntranceShow("tab")
            }
            iv_act_festival.setImageResource(ActFestivalDelegate.tabIconRes)
            item_act_festival.visibility = View.VISIBLE
            item_search.visibility = View.GONE
        } else {
            item_act_festival.visibility = View.GONE
            item_search.visibility = if (EzUtil.isHighSkuGuideEligible() && !ShortsHelper.isShortsEnabled()) View.VISIBLE else View.GONE
        }
    }

    // A type outside 1..3 hides the label. Type 2 shows a percentage, so (2, 30) reads "30%".
    // Types 1 and 3 show a plus sign, so (3, 2) reads "+2". Each type has its own icon.
    fun setWelfarePoint(data: Pair<Int, Int>) {
        val (type, num) = data
        // type: 1 coin, 2 coupon, 3 unlock ticket
        if (1 > type || type > 3) {
            tv_welfare_point?.visibility = View.GONE
        } else {
            tv_welfare_point?.visibility = View.VISIBLE
            val drawable = when (type) {
                1 -> {
                    tv_welfare_point?.text = "+$num"
                    ResUtils.getDrawable(R.drawable.coin_badge_icon)
                }
                2 -> {
                    tv_welfare_point?.text = "$num%"
                    ResUtils.getDrawable(R.drawable.coupon_badge_icon)
                }
                else -> {
                    tv_welfare_point?.text = "+$num"
                    ResUtils.getDrawable(R.drawable.unlock_ticket_badge_icon)
                }
            }
            // setCompoundDrawables draws the drawable using its bounds, so they are set to its
            // minimum size first.
            drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            tv_welfare_point?.setCompoundDrawables(drawable, null, null, null)
        }
    }

    interface OnNavigationItemSelectedListener {
        fun onNavigationItemSelected(index: Int)
    }

}
