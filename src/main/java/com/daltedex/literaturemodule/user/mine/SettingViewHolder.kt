/*
 * Binds a SettingItemBean to one row: the icon as the image's background, the label, and an extra
 * text whose content depends on mId. The click listener set once in init runs the action of
 * whichever bean was bound last. A recycled holder therefore runs its current row's action.
 */
package com.daltedex.literaturemodule.user.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.global.base.BaseViewHolder

class SettingViewHolder(
        itemView: View
): BaseViewHolder<SettingItemBean>(itemView), View.OnClickListener {

    /**
     * Stays null until the first bindData, so a click before binding does nothing.
     */
    private var bean: SettingItemBean? = null

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        bean?.performAction()
    }

    override fun bindData(bean: SettingItemBean) {
        this.bean = bean
        itemView.findViewById<ImageView>(R.id.imgSetting)?.setBackgroundResource(bean.mImage)
        itemView.findViewById<TextView>(R.id.txtSetting)?.text = bean.mText
        // Id 1 shows text chosen by the cached gender. 0 and 1 pick a string, and any other value
        // leaves the text empty but visible. Id 4 shows the label only when the valid coupon count
        // is above zero, e.g. 3 formats joy_mine_049 with 3. Every other id hides it, which also
        // clears a label a recycled holder showed for an earlier row.
        itemView.findViewById<TextView>(R.id.txtReadingInterest)?.let {
            when (bean.mId) {
                1 -> {
                    it.visibility = View.VISIBLE
                    it.text = when (UserInfoManager.getCachedGender()) {
                        0 -> ResUtils.getString2(R.string.joy_mine_007)
                        1 -> ResUtils.getString2(R.string.joy_mine_008)
                        else -> ""
                    }
                }
                4 -> {
                    val count = CouponDelegate.getValidCouponCount()
                    if (count > 0) {
                        it.visibility = View.VISIBLE
                        it.text = ResUtils.formatString(R.string.joy_mine_049, count)
                    } else {
                        it.visibility = View.GONE
                    }
                }
                else -> it.visibility = View.GONE
            }
        }

    }
}
