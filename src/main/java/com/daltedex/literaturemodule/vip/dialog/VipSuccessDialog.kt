/*
 * Shows the purchase-success popup with coins gained, coins returned and extra reward coins. The
 * companion show() packs all values into the fragment arguments, and the private getters read them
 * back, so every access needs arguments to be set. onViewCreated fills the texts, hides the
 * cash-back row when nothing is returned, and derives a style number from today's sign-in and
 * reading state. One mutable parameter map is reported once on show and reused by both buttons,
 * each of which adds its action before reporting and dismissing.
 */
package com.daltedex.literaturemodule.vip.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate

const val TAG_VIP_SUCCESS: String = "VipSuccessDialog"

class VipSuccessDialog : BaseDialogFragment() {
    // Read from the arguments, so a dialog that the fragment manager rebuilds keeps them.
    private val coins: Int get() = requireArguments().getInt("coins")
    private val backCoins: Int get() = requireArguments().getInt("backCoins")
    private val extraCoins: Int get() = requireArguments().getInt("extraCoins")
    private val sku: String get() = requireArguments().getString("sku", "")
    private val orderId: String get() = requireArguments().getString("orderId", "")

    companion object {
        // Skipped when a dialog with TAG_VIP_SUCCESS already exists or when coins is zero or
        // negative; backCoins and extraCoins are not checked.
        fun show(fm: FragmentManager, sku: String, orderId: String?, coins: Int, backCoins: Int, extraCoins: Int) {
            if (fm.findFragmentByTag(TAG_VIP_SUCCESS) != null) {
                return
            }
            if (coins <= 0) {
                return
            }
            val dialog = VipSuccessDialog().apply{
                // A null order id is stored as an empty string, matching the getter's default.
                arguments = Bundle().apply {
                    putString("sku", sku)
                    putString("orderId", orderId ?: "")
                    putInt("coins", coins)
                    putInt("backCoins", backCoins)
                    putInt("extraCoins", extraCoins)
                }
            }
            dialog.show(fm, TAG_VIP_SUCCESS)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_vip_purchase_success
    }

    override fun setupWindow() {
        dialog?.window?.let { window ->
            //设置dim
            window.setDimAmount(0.7f)
            applyWindowStyle(window)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<DDinProSemiBoldTextView>(R.id.tv_coin)?.text = "+${coins}"
        view.findViewById<DDinProSemiBoldTextView>(R.id.tv_back_percent)?.text = "${backCoins}"
        // Languages other than English or Spanish get the Manrope medium face for the extra-coins
        // line in place of the bold view's face.
        if (!LanguageManager.isEnglishOrSpanish()) {
            view.findViewById<ManropeBoldTextView>(R.id.tv_reward_extra_coins).typeface = TypefaceCache.getTypeface("fonts/Manrope_Medium.ttf")
        }
        // extraCoins is formatted into the joy_vip_029 string, so the resource must accept one
        // integer argument.
        view.findViewById<ManropeBoldTextView>(R.id.tv_reward_extra_coins)?.text =
                getString(R.string.joy_vip_029, extraCoins)

        // The plus sign and the cash-back row are shown or hidden together; backCoins = 0 leaves
        // only the purchased coins visible.
        if (backCoins > 0) {
            view.findViewById<AppCompatImageView>(R.id.iv_plus)?.let {
                it.visibility = View.VISIBLE
            }
            view.findViewById<LinearLayout>(R.id.ll_coin_back)?.let {
                it.visibility = View.VISIBLE
            }
        } else {
            view.findViewById<AppCompatImageView>(R.id.iv_plus)?.let {
                it.visibility = View.GONE
            }
            view.findViewById<LinearLayout>(R.id.ll_coin_back)?.let {
                it.visibility = View.GONE
            }
        }
        val hasSignedToday = WelfareRewardDelegate.instance.hasSignedInToday()
        // Reading counts as done once today's tracked time reaches 60.
        val hasReadingToday = ReadTimeTracker.getTodayReadTime() >= 60

        // Branches are checked in order, so signing in wins over reading: signed with reading of
        // 90 gives 1, not signed with reading of 90 gives 2, and neither gives 0.
        val style = when {
            !hasSignedToday && !hasReadingToday -> 0
            hasSignedToday -> 1
            hasReadingToday -> 2
            else -> 3
        }


        // The SKU is reported under "sku2" here, while the guide popup uses "sku".
        val params = mutableMapOf<String, Any>("orderid" to orderId, "sku2" to sku,
                "coins" to coins, "back" to backCoins, "style" to style)
        EventReporter.reportPath(
            "member_ship_success_pop_show",
                params
        )
        // Both buttons write into the same map, so each click overwrites the action key; the
        // dialog is dismissed right after, so only one click is reported in practice.
        view.findViewById<ManropeBoldTextView>(R.id.tv_btn)?.setOnClickListener {
            params["action"] = "get"
            EventReporter.reportPath(
                "member_ship_success_pop_click",
                    params
            )
            dismissAllowingStateLoss()
        }
        view.findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener {
            params["action"] = "close"
            EventReporter.reportPath(
                "member_ship_success_pop_click",
                    params
            )
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
