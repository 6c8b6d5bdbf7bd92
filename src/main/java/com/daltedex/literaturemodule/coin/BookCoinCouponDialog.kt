/*
 * A bottom dialog lists coupons on three titled tabs in a ViewPager2, with a tab strip built on a
 * CommonNavigator. show() adds at most one tagged instance, setupWindow hides the navigation bars
 * and anchors the window to the bottom, and onViewCreated builds the tabs and the close button.
 * Page changes are forwarded to view_indicator and reported as an event carrying the tab's status.
 * Picking a usable coupon, or none, stores the choice through CouponDelegate and closes the
 * dialog, reopening the pay dialog when sourceType is nonzero; the close button only closes.
 */
package com.daltedex.literaturemodule.coin

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import app.util.dimen.DimenUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.adapter.CouponPagerAdapter
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.coin.view.CouponTabTitleView
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.ToastUtils

import kotlinx.android.synthetic.main.dialog_book_coin_coupon.*

import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.a_2
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c_2
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d_2
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.e.b_2

/**
 * @Description:     优惠券弹窗
 */

class BookCoinCouponDialog : BaseDialogFragment() {

    /**
     * show() sets this as a plain field, not a fragment argument, so an instance the system
     * recreates starts with 0; every event reports it.
     */
    private var sourceType = 0
    /**
     * Holds the selected page so the close event can report that tab's status.
     */
    private var tabIndex = 0

    override fun getLayoutId(): Int {
        return R.layout.dialog_book_coin_coupon
    }

    companion object {
        fun show(fm: FragmentManager, sourceType: Int) {
            val tag = "BookCoinCoupon"
            // A fragment already under this tag means the dialog is shown or pending, so repeated
            // calls add nothing.
            if (fm.findFragmentByTag(tag) != null) {
                return
            }
            val dialog = BookCoinCouponDialog()
            dialog.sourceType = sourceType
            dialog.show(fm, tag)
        }
    }

    override fun setupWindow() {
        dialog?.window?.run {
            decorView.setPadding(0, 0, 0, 0)
            // The listener set below reapplies these flags each time the system changes them.
            this.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            decorView.setOnSystemUiVisibilityChangeListener(
                    SystemUiVisibilityListener(this)
            )
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val wmlp = attributes
            wmlp.dimAmount = 0.5f

            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.run {
            // The no-title feature must be requested before content is set, so it runs before the
            // superclass inflates the view.
            this.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTabs()
        initCloseButton()
    }

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            view_indicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            tabIndex = position
            // Falls back to "available" when the position lies past the adapter's status list.
            val type = CouponPagerAdapter.statuses.getOrNull(tabIndex) ?: "available"
            EventReporter.reportPath(
                    "coupon_pop_show", mapOf("source" to sourceType, "type" to type)
            )
            view_indicator?.onPageSelected(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            view_indicator?.onPageScrollStateChanged(state)
        }
    }

    private fun initCloseButton() {
        val view = this.view?.findViewById<View>(R.id.iv_close)
        view?.let {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val type = CouponPagerAdapter.statuses.getOrNull(tabIndex) ?: "available"
                    EventReporter.reportPath(
                            "coupon_pop_click", mapOf("source" to sourceType, "type" to type, "action" to 4)
                    )
                    dismissAndShowPay(false)
                }
            })
        }
    }

    private fun initTabs() {
        val titles = arrayListOf(
                ResUtils.getString2(R.string.joy_coin_043),
                ResUtils.getString2(R.string.joy_coin_044),
                ResUtils.getString2(R.string.joy_coin_045)
        )
        val commonNavigator = CommonNavigator(context)
        commonNavigator.adjustMode = true
        // The overrides return the title count, build a CouponTabTitleView per position whose
        // click pages the ViewPager2 with animation, and supply a rounded 25 by 3 dp orange line.
        commonNavigator.adapter = object : a_2() {
            override fun a(): Int {
                return titles.size
            }

            override fun a(context: Context, position: Int): d_2 {
                val titleView = CouponTabTitleView(context)
                titleView.setText(titles.getOrNull(position) ?: "")
                titleView.setNormalColor(Color.parseColor("#717171"))
                titleView.setSelectedColor(Color.parseColor("#1A1A1A"))
                titleView.setNormalTypeface(TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf"))
                titleView.setSelectedTypeface(TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf"))
                titleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        viewpager2?.setCurrentItem(position, true)
                    }

                })
                return titleView
            }

            override fun a(context: Context): c_2 {
                val indicator = LinePagerIndicator(context)
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight = DimenUtils.dpToPx(3).toFloat()
                indicator.lineWidth = DimenUtils.dpToPx(25).toFloat()
                indicator.roundRadius = b_2.a(context, 1.5).toFloat()
                indicator.setColors(Color.parseColor("#FF7900"))
                return indicator
            }
        }

        view_indicator?.run {
            navigator = commonNavigator

        }
        viewPager2?.run {
            unregisterOnPageChangeCallback(pageChangeListener)
        }
        viewpager2?.run {
            registerOnPageChangeCallback(pageChangeListener)
        }
        // The callback receives the chosen coupon or null. A non-null coupon that is not available
        // only shows a toast and keeps the dialog open, while null selects id -1 and closes.
        val adapter = CouponPagerAdapter(this, sourceType) {
            if (it != null && !it.isAvailable()) {
                ToastUtils.showStyledToast(requireContext(), ResUtils.getString2(R.string.joy_coin_042))
            } else {
                CouponDelegate.selectCoupon(it?.couponId ?: -1)
                dismissAndShowPay(true)
            }
        }
        viewpager2?.run {
            this.adapter = adapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun dismissAndShowPay(justShow: Boolean) {
        // Allowing state loss keeps the dismiss from throwing if the activity has already saved
        // its state.
        dismissAllowingStateLoss()
        // justShow is true only after a coupon choice, and sourceType 0 never reopens the pay
        // dialog.
        if (justShow && sourceType != 0) {
            activity?.supportFragmentManager?.run {
                BookCoinPayDialog.show(this, "coupon")
            }
        }
    }
}
