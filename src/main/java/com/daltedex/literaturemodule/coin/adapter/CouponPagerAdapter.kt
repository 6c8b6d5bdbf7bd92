/*
 * Provides one coupon list page per status in the companion list, for a ViewPager2. Each position
 * maps to a status string, and every page gets the same tab type and the same selection callback.
 */
package com.daltedex.literaturemodule.coin.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.daltedex.literaturemodule.coin.CouponListFragment
import com.daltedex.literaturemodule.coin.bean.CouponRecord

class CouponPagerAdapter(
    fragment: Fragment,
    private val tabType: Int,
    private val couponSelectListener: ((CouponRecord?) -> Unit)
) :
    FragmentStateAdapter(fragment) {

    companion object {
        val statuses = arrayListOf(
            "available",
            "used",
            "expired"
        )
    }

    override fun createFragment(position: Int): Fragment {
        // Any position outside the status list falls back to "available".
        return CouponListFragment.newInstance(
            statuses.getOrNull(position) ?: "available",
            tabType,
            couponSelectListener
        )
    }

    override fun getItemCount(): Int {
        return statuses.size
    }
}
