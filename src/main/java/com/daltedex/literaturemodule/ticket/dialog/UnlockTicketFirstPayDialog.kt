/*
 * Shows a full-screen popup after a purchase, listing the purchased amount, tickets and coins,
 * each prefixed with a plus sign. show() puts the SKU and amount on a new instance before showing
 * it. onViewCreated then fills the texts, builds the tips line with an inline icon, and records
 * SKU, amount and ticket count into eventParams before reporting the show event. Each button tap
 * adds an action key to that same map and reports a click event, so click events carry the values
 * stored at view creation. Both buttons dismiss, and the action button enters the store first.
 */
package com.daltedex.literaturemodule.ticket.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ImageSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import java.util.LinkedHashMap

class UnlockTicketFirstPayDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Set only through show(); shown as a plus sign followed by the value and reported as coins.
     */
    private var purchasedAmount = 0
    private var skuId = ""
    /**
     * Shared by the show report and the click reports: onViewCreated fills it and onClick adds
     * action. LinkedHashMap keeps the keys in insertion order.
     */
    private val eventParams = LinkedHashMap<String, Any>()

    override fun getLayoutId(): Int = R.layout.dialog_unlock_ticket_first_pay

    override fun setupWindow() {
        dialog?.let { dialog ->
            val immersiveMode = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // Hide system bars
            dialog.window?.let { window ->
                window.decorView.setPadding(0, 0, 0, 0)
                window.decorView.systemUiVisibility = immersiveMode
                window.decorView.setOnSystemUiVisibilityChangeListener {
                    // Re-applies the immersive flags on every visibility change, so system bars
                    // the user swipes in are hidden again.
                    window.decorView.systemUiVisibility = immersiveMode
                }
                window.setGravity(Gravity.CENTER)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.attributes.apply {
                    dimAmount = 0.8f
                }
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    override fun onClick(v: View?) {
        // Drops the tap when the checker reports a repeat for the 1000 ms interval, so a click
        // event and the store entry are not sent twice.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        when (v?.id) {
            R.id.ivClose -> {
                // Overwrites the same action key on each tap, so the map never holds both values
                // at once.
                eventParams["action"] = "close"
                EventReporter.reportPath("unlock_ticket_purchase_pop_click", eventParams)
                dismissAllowingStateLoss()
            }
            R.id.tvAction -> {
                eventParams["action"] = "button"
                EventReporter.reportPath("unlock_ticket_purchase_pop_click", eventParams)
                // 点击使用立即进入商城，关闭弹窗
                UnlockTicketDelegate.onStoreEntered()
                dismissAllowingStateLoss()
            }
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

    private fun setupTipsText() {
        val ticketText = ResUtils.getString2(R.string.joy_unlock_ticket_000)
        val fullText = ResUtils.getString2(R.string.joy_unlock_ticket_016)
        val tipsDrawable = resources.getDrawable(R.drawable.ic_tips_unlock_ticket)
        // Drawable bounds must be set before ImageSpan can draw it; here they are 19 by 16 dp
        // converted to pixels.
        tipsDrawable.setBounds(0, 0, DimenUtils.dpToPx(19), DimenUtils.dpToPx(16))
        requireView().findViewById<ManropeRegularTextView>(R.id.tvTips)?.apply {
            text = SpannedString(SpannableStringBuilder().apply {
                append(fullText)
                // The first character is replaced by the tips icon
                setSpan(ImageSpan(tipsDrawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The bold span starts right after the icon and covers ticketText.length
                // characters, relying on joy_unlock_ticket_016 putting that text directly after
                // its first character. Example: a 6-character ticket text gets indices 1 until 7.
                // It is applied only from API 28, where TypefaceSpan(Typeface) exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),1, 1 + ticketText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatImageView>(R.id.ivClose)?.setOnClickListener(this)
        view.findViewById<ManropeBoldTextView>(R.id.tvAction)?.setOnClickListener(this)
        view.findViewById<DDinProSemiBoldTextView>(R.id.tvPurchasedAmount)?.apply {
            text = "+$purchasedAmount"
        }
        // Only second and third of the result are used: second is shown as tickets and reported as
        // num, third is shown as coins.
        val countData = UnlockTicketDelegate.getTicketCounts()
        view.findViewById<DDinProSemiBoldTextView>(R.id.tvTickets)?.apply {
            text = "+${countData.second}"
        }
        view.findViewById<DDinProSemiBoldTextView>(R.id.tvCoins)?.apply {
            text = "+${countData.third}"
        }
        setupTipsText()
        eventParams["skuid"] = skuId
        eventParams["coins"] = purchasedAmount
        eventParams["num"] = countData.second
        // toMap passes a copy taken before any action key exists, so the show event never carries
        // an action.
        EventReporter.reportPath("unlock_ticket_purchase_pop_show", eventParams.toMap())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Values go on the fields after construction; the fragment is added to the manager under
         * the tag UnlockTicketFirstPay.
         */
        fun show(fm: FragmentManager, purchasedSku: String, purchasedAmount: Int) {
            UnlockTicketFirstPayDialog().also { dlg ->
                dlg.skuId = purchasedSku
                dlg.purchasedAmount = purchasedAmount
            }.show(fm, "UnlockTicketFirstPay")
        }
    }
}
