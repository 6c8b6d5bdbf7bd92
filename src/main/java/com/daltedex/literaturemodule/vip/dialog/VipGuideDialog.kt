/*
 * Shows a one-time upsell popup after a coin purchase: the companion show() stores the SKU, order
 * id and coin count on a new instance, and onViewCreated fills the layout with them and with the
 * discount and cash-back figures read from VipDelegate. Opening the view also marks the guide as
 * shown and bumps a shown counter in AppStateCache, then reports a show event. The close, question
 * and join taps all go through onClick, which reports the same parameters plus an action. The
 * question tap stacks VipRulesDialog on top, while close and join dismiss this dialog.
 */
package com.daltedex.literaturemodule.vip.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.vip.delegate.VipDelegate

const val TAG: String = "VipGuideDialog"

class VipGuideDialog : BaseDialogFragment(), View.OnClickListener {
    /**
     * Set only by show() before the dialog is shown; a null order id from the caller is kept as an
     * empty string so the reported maps never hold null.
     */
    private var coins: Int = 0
    private var sku: String = ""
    private var orderId: String = ""

    companion object {
        fun show(
            fm: FragmentManager,
            sku: String,
            orderId: String?,
            coins: Int
        ) {
            // A dialog already registered under TAG means one is showing or pending, so a second
            // call does nothing instead of stacking a duplicate.
            if (fm.findFragmentByTag(TAG) != null) {
                return
            }
            // A purchase with zero or negative coins, for example coins = 0, gets no guide at all.
            if (coins <= 0) {
                return
            }
            val dialog = VipGuideDialog().apply {
                this.coins = coins
                this.sku = sku
                this.orderId = orderId ?: ""
            }
            dialog.show(fm, TAG)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_purchase_success_guide_vip
    }

    override fun setupWindow() {
        // The transparent background drops the default dialog frame so only the layout's own shape
        // shows over the 0.7 dim.
        dialog?.window?.let {
            //设置dim
            it.setDimAmount(0.7f)
            applyWindowStyle(it)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onClick(v: View?) {
        // A repeat tap on the same view that DoubleClickChecker flags within the 800 window is
        // dropped before any event is reported.
        if (DoubleClickChecker.isDoubleClick(800, v)) {
            return
        }
        // Built fresh per tap, so the action key added below never leaks into the next click's
        // report.
        val params = mutableMapOf<String, Any>("orderid" to orderId, "sku" to sku, "coins" to coins)

        when (v?.id) {
            R.id.ivClose -> {
                params["action"] = "close"
                EventReporter.reportPath("member_ship_purchase_guide_pop_click", params)
                dismissAllowingStateLoss()
            }
            R.id.iv_vip_tips -> {
                // With no context the method returns before reporting, so no question event is
                // sent.
                val fm = (context as FragmentActivity?)?.supportFragmentManager ?: return
                params["action"] = "question"
                EventReporter.reportPath("member_ship_purchase_guide_pop_click", params)
                // The guide stays open underneath; closing the rules returns to it.
                VipRulesDialog.show(fm)
            }
            R.id.tv_btn -> {
                params["action"] = "join"
                EventReporter.reportPath("member_ship_purchase_guide_pop_click", params)
                // The purchase screen opens only when a context is present, but the dialog is
                // dismissed either way.
                context?.let { ActivityLauncher.startVipPurchase(it, "purchase") }
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requested before the base class builds the view, since window features must be set
        // before content is added.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on every view creation, so the counter rises once per creation of the view rather
        // than once per purchase.
        AppStateCache.setPurchaseSuccessVipGuideShow(true)
        AppStateCache.setPurchaseSuccessVipGuideTimes(AppStateCache.getPurchaseSuccessVipGuideTimes() + 1)
        view.findViewById<DDinProSemiBoldTextView>(R.id.tvCoin)?.text = "+$coins"
        view.findViewById<DDinProBoldTextView>(R.id.tv_extra_amount)?.text =
            "${VipDelegate.instance.getDiscountPercent()}"
        view.findViewById<DDinProBoldTextView>(R.id.tv_back_amount)?.text =
            "${VipDelegate.instance.getCashBackRate()}"
        view.findViewById<AppCompatImageView>(R.id.ivClose)?.setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.iv_vip_tips)?.setOnClickListener(this)
        view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener(this)
        // The show event carries no action key; only click events add one.
        EventReporter.reportPath(
            "member_ship_purchase_guide_pop_show",
            mapOf("orderid" to orderId, "sku" to sku, "coins" to coins)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
