/*
 * Shows the purchase-activity popup in one of two layouts, chosen in onViewCreated by
 * PurchaseActDelegate.hasV3Accumulation(). The active layout shows title, top bonus, minimum
 * price, tips and button, filled from the delegate's entity and resources. The inactive layout
 * hides those and shows only a formatted discount line. Both helpers read views through
 * requireView(), so they must run only after the view exists. After either layout is bound, the
 * close icon and the whole container each log a "pop" event and dismiss; the container also opens
 * the purchase activity.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate

/**
 * 购买活动弹框: V3 累计开启时显示最高奖励和最低价, 否则只显示折扣提示
 */
class PurchaseActDialog : BaseDialogFragment() {


    companion object {

        /**
         * The source is set on the new instance as a plain field, not through fragment arguments.
         */
        fun newInstance(source: String): BaseDialogFragment {
            val dlg = PurchaseActDialog()
            dlg.source = source
            return dlg
        }
    }

    private var source: String? = null

    /**
     * Every visibility set here is the exact opposite of the one in showInactiveState, so the two
     * methods together decide every toggled view. A view added to one state needs its opposite in
     * the other.
     */
    private fun showActiveState() {
        requireView().findViewById<LinearLayout>(R.id.ll_tips)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.iv_title)?.visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.cl_top_bonus)?.visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.cl_min_price)?.visibility = View.VISIBLE
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tv_tips)?.visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.rl_btn)?.visibility = View.VISIBLE
        // The V3 container uses dialogBgV3, whereas the inactive state uses dialogBg. Both states
        // take the close icon from dialogClose.
        PurchaseActDelegate.getActRes().let { res ->
            requireView().findViewById<AppCompatImageView>(R.id.iv_title)?.setBackgroundResource(res.actTitleBg)
            requireView().findViewById<ConstraintLayout>(R.id.clContainer)?.setBackgroundResource(res.dialogBgV3)
            requireView().findViewById<AppCompatImageView>(R.id.ivClose)?.setImageResource(res.dialogClose)
        }
        // When the delegate has no entity, this falls back to 0, so the bonus reads "0" rather
        // than staying blank.
        val maxPercent = PurchaseActDelegate.getEntity()?.maxPercent ?: 0
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_top_bonus)?.text =
            maxPercent.toString()
        // The pair's first value fills the unit view and its second fills the price view.
        val p = PurchaseActDelegate.getMinPriceParts()
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_unit)?.text = p.first
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_min_price)?.text = p.second
    }

    private fun showInactiveState() {
        requireView().findViewById<LinearLayout>(R.id.ll_tips)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.iv_title)?.visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.cl_top_bonus)?.visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.cl_min_price)?.visibility = View.GONE
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tv_tips)?.visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rl_btn)?.visibility = View.GONE
        val entity = PurchaseActDelegate.getEntity()
        val maxPercent = entity?.maxPercent ?: 0
        // The string resource is formatted with maxPercent; with no entity loaded, that value is
        // 0.
        val formatString = ResUtils.formatString(R.string.joy_purchase_act_004, maxPercent)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tv_discount)?.text = formatString
        val res = PurchaseActDelegate.getActRes()
        requireView().findViewById<ConstraintLayout>(R.id.clContainer)?.setBackgroundResource(res.dialogBg)
        requireView().findViewById<AppCompatImageView>(R.id.ivClose)?.setImageResource(res.dialogClose)
    }

    override fun getLayoutId() = R.layout.dialog_purchase_act

    /**
     * A transparent window background leaves only the layout's own background visible, over a 0.75
     * dim.
     */
    override fun setupWindow() {
        dialog?.window?.apply {
            applyWindowStyle(this)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.75f
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requestFeature must run before content is added, which is why it comes ahead of
        // super.onCreateView inflating the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE) //去掉标题栏
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val hasV3 = PurchaseActDelegate.hasV3Accumulation()
        if (hasV3) {
            showActiveState()
        } else {
            showInactiveState()
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivClose)?.setOnClickListener {
            PurchaseActDelegate.trackEntranceClick("pop", "close")
            dismissAllowingStateLoss()
        }
        // Tapping anywhere on the container counts as a "click", opens the purchase activity with
        // source "pop", and then closes the popup.
        requireView().findViewById<ConstraintLayout>(R.id.clContainer)?.setOnClickListener {
            PurchaseActDelegate.trackEntranceClick("pop", "click")
            ActivityLauncher.startPurchaseAct(requireContext(), "pop")
            dismissAllowingStateLoss()
        }
        // The shown flag and the show event are recorded only after the content and click
        // listeners are in place.
        AppStateCache.setPurchaseActPopupShow(true)
        PurchaseActDelegate.trackEntranceShow("pop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
