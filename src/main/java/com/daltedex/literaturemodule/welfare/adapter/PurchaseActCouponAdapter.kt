/*
 * Sizes and styles coupons in a horizontal row. Widths are fractions of the screen width minus
 * fixed dp insets. Status 100 gets a larger highlighted coupon, 101 a checked icon with no title,
 * and 102 a dimmed locked look. Each bind first resets the shared styling, so a recycled holder
 * drops the previous status's look, and then applies the status branch. The item view's own size
 * is then set from the chosen coupon width, the trailing arrow spacing and the full-size height.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.dimen.dp
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.PurchaseActCoupon

class PurchaseActCouponAdapter :
    BaseQuickAdapter<PurchaseActCoupon, PurchaseActCouponViewHolder>(R.layout.item_purchase_act_coupon) {

    override fun convert(helper: PurchaseActCouponViewHolder, coupon: PurchaseActCoupon?) {
        coupon?.let {
            // Coupon sizes scale with the screen width
            val margin =
                ScreenUtil.getScreenWidth() - 28.dp - 36.dp - 32.dp
            // Example: a margin of 792 px gives width 292, shrinkWidth 249 and height 292*87.5/110
            // = 232. The height always comes from the full width, even for shrunken coupons.
            val width = (0.369 * margin).toInt()
            val shrinkWidth = (0.315 * margin).toInt()
            val height = (width * 87.5 / 110).toInt()

            // Stays 0 if couponLayout has no layout params. In that case the item width comes only
            // from the fixed margins.
            var itemW = 0
            (helper.couponLayout.layoutParams as ConstraintLayout.LayoutParams?)?.let { item ->
                if (coupon.status == 100) {
                    item.width = width
                    item.bottomMargin = 2.dp
                    item.dimensionRatio = "110:87.5"
                } else {
                    item.width = shrinkWidth
                    item.bottomMargin = 4.dp
                    item.dimensionRatio = "47:37"
                }
                itemW = item.width
            }

            helper.title.text = coupon.title
            helper.rate.text = coupon.rate.toString()

            // Reset to the defaults before the status branch. Without this, a holder reused from a
            // status-100 or status-102 coupon would keep its background, sizes, alpha or icon
            // margin.
            helper.titleLayout.alpha = 1f
            helper.couponLayout.alpha = 1f
            helper.couponLayout.setBackgroundResource(R.drawable.bg_purchase_act_coupon)
            helper.title.visibility = View.VISIBLE
            helper.titleIcon.visibility = View.VISIBLE
            helper.rate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f)
            helper.percent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.5f)
            (helper.titleIcon.layoutParams as LinearLayout.LayoutParams?)?.apply {
                topMargin = 0
            }

            // Statuses other than 100, 101 and 102 keep the defaults set above.
            when (coupon.status) {
                100 -> {
                    helper.title.setTextColor(Color.parseColor("#FFE829"))
                    helper.titleIcon.visibility = View.GONE
                    helper.rate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)
                    helper.percent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f)
                    helper.couponLayout.setBackgroundResource(R.drawable.bg_purchase_act_coupon_h)
                }
                101 -> {
                    helper.title.visibility = View.GONE
                    helper.titleIcon.setImageResource(R.drawable.ic_purchase_coupon_checked)
                }
                102 -> {
                    helper.couponLayout.alpha = 0.7f
                    helper.titleLayout.alpha = 0.7f
                    helper.title.setTextColor(Color.parseColor("#FFFFFF"))
                    helper.titleIcon.setImageResource(R.drawable.ic_coupon_lock)
                    (helper.titleIcon.layoutParams as LinearLayout.LayoutParams?)?.apply {
                        topMargin = 2.dp
                    }
                }
            }

            val margineValue: Int
            // The last position, or anything past it, gets no arrow and no trailing margin. For
            // example, with 3 items only position 2 hides the arrow.
            if (helper.bindingAdapterPosition >= itemCount - 1) {
                margineValue = 0
                helper.arrow.visibility = View.GONE
            } else {
                margineValue = 16.dp
                helper.arrow.visibility = View.VISIBLE
            }

            // Width is the coupon width plus arrow spacing plus 12dp. Height uses the full-size
            // coupon height plus 20dp whatever the status, so all items in the row share one
            // height.
            helper.itemView.layoutParams?.let { params ->
                params.width = itemW + margineValue + 12.dp
                params.height = height + 20.dp
            }
        }
    }
}
