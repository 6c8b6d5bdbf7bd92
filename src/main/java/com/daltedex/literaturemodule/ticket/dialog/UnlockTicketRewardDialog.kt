/*
 * Shows a centered, full-screen reward dialog with the purchased amount and the welfare ticket
 * entity's ticket and coin rewards, and lets the user claim or decline. The companion's show
 * stores the amount in a field before showing, and onViewCreated later writes it and the entity
 * values into the views. setupWindow applies immersive flags and installs RewardWindowUiListener
 * so they are restored after any visibility change. Claiming runs
 * UnlockTicketDelegate.doUnlockTicket behind a loading indicator; success opens UnlockTicketDialog
 * and dismisses this one, failure shows a toast.
 */
package com.daltedex.literaturemodule.ticket.dialog

import android.graphics.Paint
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
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils

/** Sticky immersive mode with the navigation bar hidden. */
internal const val FULL_SCREEN_IMMERSIVE =
    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

class UnlockTicketRewardDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {

        /**
         * False when the delegate has no welfare ticket entity, otherwise whatever that entity's
         * canGet returns.
         */
        fun canGetReward(): Boolean {
            return UnlockTicketDelegate.getWelfareTicketEntity()?.canGet() ?: false
        }

        fun show(fm: FragmentManager, purchasedAmount: Int) {
            val dialog = UnlockTicketRewardDialog().apply {
                this.purchasedAmount = purchasedAmount
            }
            dialog.show(fm, "UnlockTicketGetDialog")
        }
    }

    /**
     * Shown as "+N" in tvPurchasedAmount; stays 0 unless set through show.
     */
    private var purchasedAmount = 0

    override fun getLayoutId(): Int {
        return R.layout.dialog_unlock_ticket_reward
    }

    override fun setupWindow() {
        // Every window setting is skipped when the dialog or its window is null.
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility = FULL_SCREEN_IMMERSIVE
            // The listener writes FULL_SCREEN_IMMERSIVE back on each change, restoring the flags
            // set just above whenever the system reveals the bars.
            decorView.setOnSystemUiVisibilityChangeListener(RewardWindowUiListener(this))
            setGravity(Gravity.CENTER)
            // A transparent background (color 0) with a 0.7 dim leaves only the layout's own
            // content drawn over the dimmed screen.
            setBackgroundDrawable(ColorDrawable(0))
            attributes.dimAmount = 0.7f
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onClick(v: View?) {
        // Taps that DoubleClickChecker treats as repeats within 1000 ms are dropped, so a quick
        // second tap cannot start doUnlockTicket twice.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        when (v?.id) {
            R.id.tvGiveUp -> {
                UnlockTicketDelegate.trackEntranceClick("purchase", "giveup")
                // The state-loss variant lets the dismissal go through even after the host has
                // saved its state.
                dismissAllowingStateLoss()
            }
            R.id.tvAction -> {
                // The loading indicator is hidden first thing in the callback, on both success and
                // failure.
                showLoading()
                UnlockTicketDelegate.trackEntranceClick("purchase", "get")
                UnlockTicketDelegate.doUnlockTicket { success ->
                    dismissLoading()
                    // On success the follow-up dialog opens and this one dismisses only when the
                    // context is a FragmentActivity; otherwise this dialog stays open.
                    if (success) {
                        (context as? FragmentActivity)?.let { activity ->
                            UnlockTicketDialog.show(activity.supportFragmentManager, "purchase")
                            dismissAllowingStateLoss()
                        }
                    } else {
                        // If the fragment is detached when the callback runs, context is null and
                        // no toast appears.
                        context?.let {
                            ToastUtils.showStyledToast(it, getString(R.string.joy_coin_007))
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before content is added, so this runs before the base
        // class builds the view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each lookup is nullable, so a layout without one of these ids just skips that setup.
        requireView().findViewById<TextView?>(R.id.tvGiveUp)?.apply {
            // OR-ing the flag adds the underline while keeping the existing paint flags.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(this@UnlockTicketRewardDialog)
        }
        requireView().findViewById<TextView?>(R.id.tvAction)?.apply {
            setOnClickListener(this@UnlockTicketRewardDialog)
        }
        requireView().findViewById<TextView?>(R.id.tvPurchasedAmount)?.apply {
            text = "+${purchasedAmount}"
        }
        // Ticket and coin values are filled only when an entity exists; otherwise those views keep
        // their layout text.
        UnlockTicketDelegate.getWelfareTicketEntity()?.let { entity ->
            requireView().findViewById<TextView?>(R.id.tvTickets)?.apply {
                text = "+${entity.ticketNum}"
            }
            requireView().findViewById<TextView?>(R.id.tvCoins)?.apply {
                text = "+${entity.coinRewardTotal}"
            }
        }
        showTips()
        UnlockTicketDelegate.trackEntranceShow("purchase")
    }

    private fun showTips() {
        // rewardText is used only for its length, to find how many characters after the icon to
        // bold.
        val rewardText = ResUtils.getString2(R.string.joy_unlock_ticket_000)
        val tipsText = ResUtils.getString2(R.string.joy_unlock_ticket_016)

        val gift = resources.getDrawable(R.drawable.ic_tips_unlock_ticket)
        // ImageSpan draws with these bounds, so the icon is 19 by 16 dp.
        gift.setBounds(0, 0, DimenUtils.dpToPx(19), DimenUtils.dpToPx(16))

        requireView().findViewById<ManropeRegularTextView?>(R.id.tvTips)?.let {
            it.text = SpannedString(SpannableStringBuilder().apply {
                append(tipsText)
                // The icon replaces character 0 of tipsText when drawn, so that first character
                // acts as its placeholder.
                setSpan(ImageSpan(gift), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The TypefaceSpan constructor that takes a Typeface needs API 28; on older
                // versions the tip keeps the view's own font.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Bolds indices 1 up to rewardText.length + 1, the text right after the icon;
                    // e.g. a 10-character rewardText bolds characters 1 to 10. tipsText must be at
                    // least that long or setSpan throws.
                    setSpan(
                        TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        1,
                        rewardText.length + 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            })
        }
    }
}
