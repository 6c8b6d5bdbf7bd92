/*
 * Shows a full-screen unlock-ticket popup in one of two modes picked by the companion factories.
 * show() opens it in use mode, while newInstance() builds it in claim mode and leaves showing to
 * the caller. The mode flag and source are written in onSaveInstanceState and read back in
 * onViewCreated. onViewCreated then fills the title, button, count, validity and reward texts from
 * UnlockTicketDelegate and starts an endless rotation that onDestroyView cancels. Taps go through
 * onClick, which tracks through UnlockTicketDelegate, then enters the store or runs the
 * asynchronous unlock before dismissing.
 */
package com.daltedex.literaturemodule.ticket.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils

class UnlockTicketDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * True for use mode, false for claim mode; it decides the texts, the tracking calls and what
     * the action button does. It is restored from saved state because a recreated instance starts
     * again at true.
     */
    private var useMode = true
    /**
     * Passed to the success-pop tracking calls in use mode; stays empty unless a factory sets it.
     */
    private var source = ""
    /**
     * Kept so onDestroyView and a restart of the animation can cancel the infinite rotation; null
     * when nothing is running.
     */
    private var lightAnimator: ObjectAnimator? = null

    override fun getLayoutId(): Int = R.layout.dialog_unlock_ticket

    override fun setupWindow() {
        dialog?.let { dialog ->
            val immersiveMode = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // Hide system bars
            dialog.window?.let { window ->
                window.decorView.setPadding(0, 0, 0, 0)
                window.decorView.systemUiVisibility = immersiveMode
                // Re-applies the immersive flags on every visibility change, so system bars the
                // user swipes in are hidden again.
                window.decorView.setOnSystemUiVisibilityChangeListener {
                    window.decorView.systemUiVisibility = immersiveMode
                }
                window.setGravity(Gravity.CENTER)
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setWindowAnimations(R.style.anim_dialog_scale_in)
                window.attributes.apply {
                    dimAmount = 0.8f
                }
                // Fills the screen so the transparent background and the 0.8 dim surround the
                // centered layout.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }

    override fun onClick(v: View?) {
        // Drops the tap when the checker reports a repeat for the 1000 ms interval, so the unlock
        // request or the store entry is not fired twice.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        when (v?.id) {
            R.id.ivClose -> {
                // Close reports through a different call per mode: success-pop "close" in use
                // mode, reader "giveup" in claim mode.
                if (useMode) {
                    UnlockTicketDelegate.trackSuccessPopClick(source, "close")
                } else {
                    UnlockTicketDelegate.trackEntranceClick("reader", "giveup")
                }
                dismissAllowingStateLoss()
            }
            R.id.tvAction -> {
                if (useMode) {
                    UnlockTicketDelegate.trackSuccessPopClick(source, "use")
                    // 点击使用立即进入商城，关闭弹窗
                    UnlockTicketDelegate.onStoreEntered()
                    dismissAllowingStateLoss()
                } else {
                    // Claim mode keeps loading shown until doUnlockTicket calls back with a
                    // success flag. On true the store opens and the dialog closes; on false it
                    // stays open with a toast, so the user can tap again.
                    showLoading()
                    UnlockTicketDelegate.trackEntranceClick("reader", "get")
                    UnlockTicketDelegate.doUnlockTicket {
                        dismissLoading()
                        if (it) {
                            UnlockTicketDelegate.onStoreEntered()
                            dismissAllowingStateLoss()
                        } else {
                            // context is null once the fragment is detached, for example when it
                            // was dismissed before the callback arrived; the toast is skipped
                            // then.
                            context?.let { ctx ->
                                ToastUtils.showStyledToast(
                                    ctx,
                                    getString(R.string.joy_coin_007)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Window features have to be requested before the dialog's content is set, so this runs
        // before delegating to the base view creation.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only these two fields are saved; the ticket data is read again from UnlockTicketDelegate
        // in onViewCreated.
        outState.putBoolean("useMode", useMode)
        outState.putString("source", source)
    }

    override fun onDestroyView() {
        // Cancelled before super so the infinite animator stops driving the light view as the view
        // is torn down.
        lightAnimator?.cancel()
        lightAnimator = null
        super.onDestroyView()
        view?.findViewById<View>(R.id.vLight)?.clearAnimation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved values override the ones a factory set; the current fields serve as fallbacks for
        // missing keys.
        savedInstanceState?.let {
            useMode = it.getBoolean("useMode", useMode)
            source = it.getString("source") ?: source
        }

        if (useMode) {
            requireView().findViewById<ManropeBoldTextView>(R.id.tvTitle).text = ResUtils.getString2(R.string.joy_unlock_ticket_019)
            requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).text = ResUtils.getString2(R.string.joy_unlock_ticket_017)
        } else {
            requireView().findViewById<ManropeBoldTextView>(R.id.tvTitle).text = ResUtils.getString2(R.string.joy_unlock_ticket_008)
            requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).text = ResUtils.getString2(R.string.joy_unlock_ticket_013)
            // Entrance-show tracking fires only in claim mode, and again each time the view is
            // recreated.
            UnlockTicketDelegate.trackEntranceShow("reader")
        }

        val ticketData = UnlockTicketDelegate.getWelfareTicketEntity()
        // Without ticket data the UI falls back to 3 tickets and a reward of 5, formatted through
        // joy_welfare_065.
        val ticketCount = ticketData?.ticketNum ?: 3
        val ticketValue = ResUtils.formatString(R.string.joy_welfare_065, ticketData?.rewardCoinNum ?: 5)
        requireView().findViewById<DDinProBoldTextView>(R.id.tvCount).text = ticketCount.toString()
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvValid).text = ResUtils.formatString(R.string.joy_unlock_ticket_010,
            UnlockTicketDelegate.getRemainingDays()
        )
        requireView().findViewById<ManropeRegularTextView>(R.id.tvReward).apply {
            val fullText = ResUtils.formatString(R.string.joy_unlock_ticket_011, ticketValue)
            text =
                SpannedString(SpannableStringBuilder(fullText).apply {
                    // Highlight the reward value inside the full text
                    val idx = fullText.indexOf(ticketValue).takeIf { it > -1 }
                    // takeIf turns -1 into null, so no span is set when the reward text is not
                    // found in the sentence. Example: a 5-character value starting at index 12
                    // gives spans from 12 until 17, end exclusive.
                    idx?.let {
                        setSpan(
                            ForegroundColorSpan(Color.parseColor("#FFE829")),
                            idx,
                            idx + ticketValue.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        // TypefaceSpan(Typeface) exists only from API 28, so older devices get the
                        // color highlight without the bold font.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")), idx, idx + ticketValue.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                })
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener(this)
        startLightAnimation()
    }

    private fun startLightAnimation() {
        // Clears any view animation and cancels an earlier animator, so repeated calls never stack
        // two rotations on vLight.
        view?.findViewById<View>(R.id.vLight)?.clearAnimation()
        lightAnimator?.cancel()
        val animation = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.vLight), "rotation", 0F, 360F)
        lightAnimator = animation
        // One full 0 to 360 turn every 3468 ms, repeated forever at constant speed until
        // cancelled.
        animation.duration = 3468
        animation.repeatCount = ValueAnimator.INFINITE
        animation.interpolator = LinearInterpolator()
        animation.start()
    }

    companion object {
        // Shows the dialog in use mode
        fun show(fm: FragmentManager, source: String) {
            // Fields are set after construction instead of through arguments; onSaveInstanceState
            // is what carries them across recreation.
            UnlockTicketDialog().also { dlg ->
                dlg.source = source
                dlg.useMode = true
            }.show(fm, "UnlockTicket")
        }

        // Creates the dialog in claim mode
        fun newInstance(source: String): BaseDialogFragment {
            // The AppStateCache flag is set when the instance is built, before and whether or not
            // the caller shows it.
            AppStateCache.setUnlockTicketExitDlgShow(true)
            return UnlockTicketDialog()
                .also { dlg ->
                    dlg.source = source
                    dlg.useMode = false
                }
        }
    }
}
