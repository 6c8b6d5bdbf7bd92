/*
 * Lists coupons and keeps at most one selected. Each row compares its coupon id with
 * selectedCouponId. A row click stores the chosen coupon or null, which updates that id, rebinds
 * every row and reports the click.
 */
package com.daltedex.literaturemodule.coin.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.bean.CouponRecord
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.dorvitec.business.utils.Utils

class CouponItemAdapter(private val tag: String, private val source: Int) : BaseQuickAdapter<CouponRecord, MyViewHolder>(R.layout.coupon_item_layout) {
    private var selectedCouponId = CouponDelegate.getSelectedCouponId()

    var selectedCoupon: CouponRecord? = null
        set(value) {
            // A null coupon stores -1 as the selected id.
            value.let { selectedCouponId = it?.couponId ?: -1 }
            field = value
        }

    override fun convert(helper: MyViewHolder?, item: CouponRecord?) {
        if (item == null) return
        helper?.bind(item, selectedCouponId) {
            Utils.runOnMainThread {
                this.selectedCoupon = it
                // A full refresh is needed so the row that was ticked before rebinds and clears
                // its tick.
                notifyDataSetChanged()
                EventReporter.reportPath(
                        "coupon_pop_click", mapOf(
                        "source" to source,
                        "type" to tag,
                        "action" to if (it == null) 2 else 1,
                        "coupon_number" to (it?.maxDiscount ?: 0)
                )
                )
            }
        }
    }
}
