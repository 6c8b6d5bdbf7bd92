/*
 * Shows a coupon popup with up to three coupon slots taken from the delegate's V3 accumulation
 * info. The companion show() is the gate: it returns early unless V3 accumulation is on, refreshes
 * the cached day state, and skips if the coupon-popup flag is already set. onViewCreated sets that
 * flag and logs the show, so repeat calls do nothing while the flag stays set. setupWindow makes
 * the window fill the screen with the navigation bar hidden, and a nested listener re-applies
 * those flags whenever system UI visibility changes.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager

import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate

/**
 * 购买活动优惠券弹框, 仅在 V3 累计开启且尚未弹过时显示
 */
class PurchaseCouponDialog : BaseDialogFragment() {

    companion object {

        /**
         * refreshDayIfNew runs before the flag is read, so any reset it makes is seen by the
         * check.
         */
        fun show(fm: FragmentManager, source: String) {
            if (!PurchaseActDelegate.hasV3Accumulation()) return
            AppStateCache.refreshDayIfNew()
            if (AppStateCache.isPurchaseActCouponPopShow()) return
            val dlg = PurchaseCouponDialog()
            dlg.source = source
            dlg.show(fm, "PurchaseCouponDialog")
        }
    }

    private var source: String = ""

    private fun bindCoupons() {
        // Slots are bound by index 0 to 2. When there are fewer coupons, getOrNull gives null and
        // that slot's text is cleared. For example, with two coupons the third title and rate are
        // blank. Coupons past the third are not shown.
        val coupons = PurchaseActDelegate.getEntity()?.v3AccumulationInfo?.coupons
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tv_coupon_title_1)?.run {
            text = coupons?.getOrNull(0)?.title
        }
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_rate_1)?.run {
            text = coupons?.getOrNull(0)?.rate?.toString()
        }
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tv_coupon_title_2)?.run {
            text = coupons?.getOrNull(1)?.title
        }
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_rate_2)?.run {
            text = coupons?.getOrNull(1)?.rate?.toString()
        }
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tv_coupon_title_3)?.run {
            text = coupons?.getOrNull(2)?.title
        }
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_rate_3)?.run {
            text = coupons?.getOrNull(2)?.rate?.toString()
        }
    }

    override fun getLayoutId() = R.layout.dlg_purchase_act_coupon

    override fun setupWindow() {
        dialog?.window?.run {
            // Zero decor padding, together with the MATCH_PARENT layout below, lets the content
            // reach the window edges.
            decorView.setPadding(0, 0, 0, 0)

            // 隐藏导航栏(沉浸式), 系统栏变化后再次隐藏
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.setOnSystemUiVisibilityChangeListener(
                UiVisibilityListener(this)
            )

            setGravity(Gravity.CENTER)
            // A colour value of 0 is fully transparent, so only the layout's own background shows,
            // over a 0.8 dim.
            setBackgroundDrawable(ColorDrawable(0))
            attributes.dimAmount = 0.8f
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE) //去掉标题栏
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindCoupons()

        // The close icon and the button both just dismiss, with no tracking or navigation.
        requireView().findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener {
            dismissAllowingStateLoss()
        }
        requireView().findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
            dismissAllowingStateLoss()
        }
        // The stored source is reported here, and the flag that blocks later show() calls is set.
        PurchaseActDelegate.trackCumulativeShow(source)
        AppStateCache.setPurchaseActCouponPopShow(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the window whose decor view it rewrites. It ignores the incoming visibility value and
     * always writes the same three flags, so the navigation bar is hidden again after the system
     * reveals it.
     */
    private class UiVisibilityListener(private val window: Window) :
        View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
