/*
 * Shows a bottom-sliding sheet of membership rules with four interactive parts: a close icon, a
 * feedback email link, a sentence with an embedded store-help link, and underlined user agreement
 * and privacy policy links. All handlers are wired in onViewCreated and each reports an action
 * under the same "member_ship_rules_pop" event key. The link text is built by formatting one
 * string resource into another and turning the inserted part into a clickable span. VipGuideDialog
 * opens this dialog on top of itself from its question icon.
 */
package com.daltedex.literaturemodule.vip.dialog

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.dialer.base.baseutil.textspan.TextSpanUtil
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.user.mine.feedback.EmailFeedbackSender
import com.daltedex.literaturemodule.utils.DoubleClickChecker

const val VipRulesDialogKey: String = "VipRulesDialog"

class VipRulesDialog : BaseDialogFragment() {

    companion object {
        /**
         * A null manager is ignored; there is no existing-tag check here, so each call creates and
         * shows a new instance under VipRulesDialogKey.
         */
        fun show(fm: FragmentManager?) {
            fm ?: return
            val dialog = VipRulesDialog()
            dialog.show(fm, VipRulesDialogKey)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_vip_rules
    }

    override fun setupWindow() {
        dialog?.window?.let { window ->
            //设置dim
            window.setDimAmount(0.7f)
            applyWindowStyle(window)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Unlike the other popups, this one animates in and out with the bottom slide style.
            window.setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Done before the base class creates the view, because a window feature cannot be
        // requested after content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reported once per view creation, before any tap.
        EventReporter.reportValue("member_ship_rules_pop", "action", "show")
        view.findViewById<AppCompatImageView>(R.id.ivClose)?.setOnClickListener {
            EventReporter.reportValue("member_ship_rules_pop", "action", "close")
            dismissAllowingStateLoss()
        }
        // Taps flagged by DoubleClickChecker within 1000 are ignored so the mail composer is not
        // launched twice.
        view.findViewById<ManropeSemiBoldTextView>(R.id.tv_feedback_email)?.setOnClickListener {
            if (DoubleClickChecker.isDoubleClick(1000, it)) {
                return@setOnClickListener
            }
            EventReporter.reportValue("member_ship_rules_pop", "action", "mail")
            context?.let { EmailFeedbackSender.sendFeedbackEmail(it) }
        }
        //google vip规则描述
        val googleStr = ResUtils.getString2(R.string.joy_vip_034)
        // The help-link label is substituted into the longer rules sentence, so the label text
        // appears inside allStr and can be located there for the span.
        val allStr = ResUtils.formatString(R.string.joy_vip_013, googleStr)
        // Each label in the first array is paired by index with the link in the second array and
        // drawn in the given color; the trailing lambda reports the tap.
        val googleSpan: SpannableStringBuilder = TextSpanUtil.buildClickableText(
            allStr, arrayOf(googleStr),
            arrayOf("https://support.google.com/googleplay/answer/7018481?"),
            "#1399FF"
        ) {
            EventReporter.reportValue("member_ship_rules_pop", "action", "gp-google")
        }
        // Without a link movement method a clickable span in a TextView receives no touch events,
        // so this is set on the view before the spanned text.
        view.findViewById<ManropeRegularTextView>(R.id.tv_subs_rules)?.movementMethod =
            LinkMovementMethod.getInstance()
        // SPANNABLE keeps the spans attached so the link stays clickable and colored.
        view.findViewById<ManropeRegularTextView>(R.id.tv_subs_rules)
            ?.setText(googleSpan, TextView.BufferType.SPANNABLE)

        // Assigning rather than or-ing replaces any existing paint flags with just underline plus
        // anti-aliasing.
        view.findViewById<ManropeRegularTextView>(R.id.tv_user_agreement)?.paintFlags =
            Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        view.findViewById<ManropeRegularTextView>(R.id.tv_privacy_policy)?.paintFlags =
            Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

        // The agreement event is reported only when a context exists, in the same block that opens
        // the page.
        view.findViewById<ManropeRegularTextView>(R.id.tv_user_agreement)?.setOnClickListener {
            if (DoubleClickChecker.isDoubleClick(1000, it)) {
                return@setOnClickListener
            }
            context?.let { context ->
                EventReporter.reportValue("member_ship_rules_pop", "action", "agreement")
                // The address comes from a string resource and opens in the app's own web view
                // rather than an external browser.
                val url = getString(R.string.about_me_user_service_txt)
                ActivityLauncher.startNativeWebView(context, url)
            }
        }
        view.findViewById<ManropeRegularTextView>(R.id.tv_privacy_policy)?.setOnClickListener {
            if (DoubleClickChecker.isDoubleClick(1000, it)) {
                return@setOnClickListener
            }
            context?.let { context ->
                EventReporter.reportValue("member_ship_rules_pop", "action", "privacy")
                val url = getString(R.string.about_me_user_privacy_txt)
                ActivityLauncher.startNativeWebView(context, url)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
