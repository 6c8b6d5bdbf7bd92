/*
 * Confirmation dialog for account deletion. The companion show method stores the caller's callback
 * and adds the fragment under the tag "DeleteAccountConfirm". onViewCreated puts the nickname into
 * the title and builds the body text with its second part colored. ivClose and tvCancel report
 * false and tvSure reports true, and every click dismisses the dialog. The callback is a plain
 * field set only by show.
 */
package com.daltedex.literaturemodule.user.account

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment

class DeleteAccountConfirmDialog : BaseDialogFragment(), View.OnClickListener {
    private var callback: ((Boolean) -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.dialog_delete_account_confirm

    /**
     * The window fills the screen with a transparent background, and everything behind it is
     * dimmed at 0.7.
     */
    override fun setupWindow() {
        dialog?.window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val layoutParams = attributes
            layoutParams.dimAmount = 0.7f
        }
    }

    /**
     * The callback runs before dismissal. An unrecognized id only dismisses and never calls the
     * callback.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivClose -> {
                callback?.invoke(false)
                dismissAllowingStateLoss()
            }
            R.id.tvCancel -> {
                callback?.invoke(false)
                dismissAllowingStateLoss()
            }
            R.id.tvSure -> {
                callback?.invoke(true)
                dismissAllowingStateLoss()
            }
            else -> dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the dialog is cancelable, back or an outside touch closes it without going
        // through onClick, so the callback is not invoked in that case.
        isCancelable = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val userName = UserInfoManager.getNickName()

        requireView().findViewById<ManropeBoldTextView>(R.id.tvTitle).run {
            text = String.format(ResUtils.getString2(R.string.joy_mine_023), userName)
        }

        requireView().findViewById<ManropeRegularTextView>(R.id.tvContent).run {
            val spannableStringBuilder = SpannableStringBuilder().apply {
                append(ResUtils.getString2(R.string.joy_mine_024))
                // The span start is the length after the first append, so the color covers only
                // the second string. For example, with 10 and 5 characters, the color covers
                // indices 10 to 15.
                val redTextStartIndex = length
                val redTextColor = Color.parseColor("#FF1414")

                append(ResUtils.getString2(R.string.joy_mine_025))
                setSpan(
                    ForegroundColorSpan(redTextColor),
                    redTextStartIndex,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            // A SpannedString is an immutable copy of the builder's text and spans.
            text = SpannedString(spannableStringBuilder)
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvCancel).setOnClickListener(this)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvSure).setOnClickListener(this)
    }

    companion object {
        /**
         * The callback is set before show, so it is already in place when any button can be
         * tapped.
         */
        fun show(fm: FragmentManager, callback: (Boolean) -> Unit) {
            val dialog = DeleteAccountConfirmDialog().apply {
                this.callback = callback
            }
            dialog.show(fm, "DeleteAccountConfirm")
        }
    }
}
