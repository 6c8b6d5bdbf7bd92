/*
 * Offers to reactivate a price discount in exchange for coins. On view creation it shows the cost,
 * the discount and the coin balance, records a show event, and wires up the button and the close
 * icon. The button reads the balance again: if the balance covers the cost it calls reActivate,
 * otherwise it opens the coin purchase dialog. reActivate spends the coins, updates the shared
 * coin balance, then refreshes welfare info after a short delay and dismisses, sometimes opening
 * the check-in discount dialog next. Discount info and coin balance come from singleton delegates.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.jlpurchase.http.PurchaseRequester as PurchaseOrderModel
import com.daltedex.library.stat.event.EventTracker as StatRecorder
import com.daltedex.library.utils.ResUtils as ResUtil
import com.daltedex.library.utils.PrefsManager as SPUtil
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.PriceDiscountDelegate
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.WelfareManager

class DiscountReactivateDialog : BaseDialogFragment() {

    /**
     * Created on first use, and only reActivate uses it, so just showing the dialog never builds a
     * requester.
     */
    private val mPurchaseOrderModel by lazy { PurchaseOrderModel() }

    /**
     * The spinner stays visible until the callback ends; on success it hides only after the
     * welfare refresh returns.
     */
    private fun reActivate(coins: Int) {
        view?.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.VISIBLE
        mPurchaseOrderModel.consumeRCoinsOrCoupon("joylit_series_sign_dsc", 0, 0, coins) {
            // A null result counts as failure, which hides the spinner and shows an error toast.
            if (it != null) {
                // The server balance is preferred; if it is missing the cost is deducted locally,
                // so holding 50 coins and spending 20 stores 30.
                val balance = it.balance ?: (BookCoinDelegate.instance.getCoinBalance() - coins)
                BookCoinDelegate.instance.updateCoinBalance(balance, 4)
                // The welfare refresh starts 300 ms after the balance update.
                view?.findViewById<LinearLayout>(R.id.ll_btn)?.postDelayed({
                    WelfareManager.refreshWelfareInfo { hasSigned ->
                        view?.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
                        // post runs the block on the main thread, whatever thread the refresh
                        // callback used.
                        view?.findViewById<LinearLayout>(R.id.ll_btn)?.post {
                            if (hasSigned) {
                                PriceDiscountDelegate.instance.getDiscountInfo()?.let { data ->
                                    if (data.todayHasReactive == 1 && data.todayHasSign == 0) {
                                        CheckInDiscountDialog.show(parentFragmentManager)
                                    }
                                }
                            }
                            // Every successful refresh dismisses this dialog, whether or not the
                            // check-in dialog was opened.
                            dismissAllowingStateLoss()
                        }
                    }
                }, 300)

            } else {
                view?.findViewById<ProgressBar>(R.id.pb_loading)?.visibility = View.GONE
                ToastUtils.showStyledToast(context, ResUtil.getString(R.string.joy_coin_007))
            }
        }
    }

    override fun getLayoutId() = R.layout.dialog_price_discount_re_activate

    /**
     * The transparent background lets the layout draw its own shape, and 0.75 dims the screen
     * behind it.
     */
    override fun setupWindow() {
        val dialog = dialog
        if (dialog != null) {
            dialog.window?.apply {
                applyWindowStyle(this)
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                attributes.dimAmount = 0.75f
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The no-title feature has to be requested before content is added, so this runs before
        // super inflates the view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no discount info the cost is 0, which never exceeds a non-negative balance, so the
        // button goes straight to reActivate.
        val coins = PriceDiscountDelegate.instance.getDiscountInfo()?.reactivateCoins ?: 0
        // This balance is read once for the initial display and the show and close stats; the
        // button click reads it again.
        val balance = BookCoinDelegate.instance.getCoinBalance()
        requireView().findViewById<ManropeMediumTextView>(R.id.tv_title)?.text =
            Html.fromHtml(ResUtil.formatString(R.string.joy_price_discount_007, coins))
        requireView().findViewById<DDinProBoldTextView>(R.id.tv_discount)?.text =
            PriceDiscountDelegate.instance.getDiscountInfo()?.discount?.toString()
        requireView().findViewById<ManropeMediumTextView>(R.id.tv_balance)?.text =
            ResUtil.formatString(R.string.joy_coin_012, balance)
        requireView().findViewById<LinearLayout>(R.id.ll_btn)?.setOnClickListener {
            // Reading the balance again means coins bought through BookCoinPayDialog count without
            // reopening this dialog.
            val balance = BookCoinDelegate.instance.getCoinBalance()
            requireView().findViewById<ManropeMediumTextView>(R.id.tv_balance)?.text =
                ResUtil.formatString(R.string.joy_coin_012, balance)
            StatRecorder.record(
                "discount_check_in_pop_click",
                mapOf("status" to 2, "balance" to balance, "coins" to coins, "action" to "button")
            )
            // Not enough coins: open the coin purchase dialog instead
            if (coins > balance) {
                // The child fragment manager ties the purchase dialog to this dialog.
                BookCoinPayDialog.show(childFragmentManager, "price_discount")
            } else {
                reActivate(coins)
            }
        }
        // Close stats use the balance read when the view was created, not the balance at click
        // time.
        requireView().findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener {
            StatRecorder.record(
                "discount_check_in_pop_click",
                mapOf("status" to 2, "balance" to balance, "coins" to coins, "action" to "close")
            )
            dismissAllowingStateLoss()
        }
        StatRecorder.record(
            "discount_check_in_pop_show",
            mapOf("status" to 2, "balance" to balance, "coins" to coins)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Building an instance here marks the dialog as shown in preferences; show() does not set
         * that flag.
         */
        fun newInstance(source: String): BaseDialogFragment {
            val dialog = DiscountReactivateDialog()
            SPUtil.setDiscountReactivateShown(true)
            return dialog
        }

        fun show(fm: FragmentManager) {
            // Always uses a new instance under the fixed tag "DiscountReactivateDialog".
            DiscountReactivateDialog().show(fm, "DiscountReactivateDialog")
        }
    }
}
