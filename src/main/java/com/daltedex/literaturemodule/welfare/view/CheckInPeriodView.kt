/*
 * A FrameLayout that shows a row of check-in days from a list of WelfareSignInEntity and reports
 * taps to an optional callback. bind sets up the adapter and a grid with one column per entry,
 * shows a VIP bonus tip only for the dialog source, and wires item clicks. A tapped item is looked
 * up in the sign module held by WelfareManager rather than in the list passed to bind.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.nightmode.setOnItemClickListener
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.adapter.CheckInItemAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import kotlinx.android.synthetic.main.view_checkin_period.*

class CheckInPeriodView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // Created on the first bind and kept for later binds.
    private var itemAdapter: CheckInItemAdapter? = null

    init {
        // Inflating with this view as root attaches the layout as children, which the synthetic
        // accessors such as rv_check_in_list rely on.
        inflate(context, R.layout.view_checkin_period, this)
    }

    fun bind(
        checkInList: MutableList<WelfareSignInEntity>,
        source: String,
        clickCallback: ((WelfareSignInEntity?) -> Unit)? = null
    ) {
        // Only the first call's list and source reach the constructor; later calls keep that
        // source and only replace data through setNewData at the end.
        if (itemAdapter == null) {
            itemAdapter = CheckInItemAdapter(checkInList, source)
        }

        // 设置vip弹窗额外奖励提示
        val tempRewardNum = VipDelegate.getVipSignExtraCount()
        // The tip shows only for the "dialog" source with a positive extra count, for example 2
        // formatted into joy_vip_021; every other case hides it, so rebinding with another source
        // clears it.
        if (source == "dialog" && tempRewardNum > 0) {
            ll_vip_tips?.visibility = View.VISIBLE
            tv_vip_tips?.text = ResUtils.formatString(R.string.joy_vip_021, tempRewardNum)
        } else {
            ll_vip_tips?.visibility = View.GONE
        }

        rv_check_in_list?.adapter = itemAdapter
        // One column per entry keeps every day in a single row. An empty list still gets one
        // column, since GridLayoutManager rejects a span count of 0.
        rv_check_in_list?.layoutManager = GridLayoutManager(context, checkInList.size.coerceAtLeast(1))
        rv_check_in_list?.setOnItemClickListener { view, position ->
            if (DoubleClickChecker.isDoubleClick(600, view)) return@setOnItemClickListener
            val signModule = WelfareManager.getSignModule()
            // getOrNull gives null when the module or its signIns are missing or position is past
            // the end, and that null is passed on to the callback.
            val signInEntity = signModule?.signIns?.getOrNull(position)
            clickCallback?.invoke(signInEntity)
        }
        // Runs after the adapter is attached, so a reused adapter shows the newest list.
        itemAdapter?.setNewData(checkInList)
    }

}
