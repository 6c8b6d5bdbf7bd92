/*
 * Shows a full-screen, dimmed confirmation dialog whose title contains a day count drawn in
 * orange, and tells a callback whether the user chose to quit. The companion show() creates the
 * dialog and stores four values in plain fields: the day count, the title and continue-button
 * string resources, and the callback. It then shows the dialog under the tag "WelfareRetention".
 * onViewCreated builds the title and wires both buttons, but only the quit button sets quitResult.
 * onDestroy passes that flag to the callback, so every other way of closing reports false.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import kotlinx.android.synthetic.main.dialog_welfare_retention.*

class WelfareRetentionDialog : BaseDialogFragment() {

    // Set to true only by the quit button, and read once in onDestroy.
    private var quitResult = false
    private var titleResId = 0
    private var continueResId = 0
    private var callback: ((Boolean) -> Unit)? = null
    private var retentionDays: Int = 30

    override fun getLayoutId() = R.layout.dialog_welfare_retention

    override fun setupWindow() {
        dialog?.window?.apply {
            this.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.attributes.dimAmount = 0.6f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The result is delivered here rather than in the click listeners, so it covers both
        // buttons and the back press that isCancelable allows.
        callback?.invoke(quitResult)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These ids are set only by show() and not kept in arguments. If either one is still 0,
        // the dialog was never configured and closes at once.
        if (titleResId == 0 || continueResId == 0) {
            dismissAllowingStateLoss()
            return
        }
        val replaceText = "$retentionDays"
        var titleText = String.format(ResUtils.getString2(titleResId), retentionDays)
        // Only the first occurrence of the number is coloured. For example, 30 in a title "Keep 30
        // days" gives index 5 and a span from 5 to 7. Index 0 is excluded, so a title that starts
        // with the number stays plain, and -1 (not found) is skipped as well.
        val index = titleText.indexOf(replaceText)
        tvTitle.text = SpannedString(SpannableStringBuilder().apply {
            append(titleText)
            if (index > 0) {
                setSpan(ForegroundColorSpan(Color.parseColor("#FF7900")), index, index + replaceText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        })
        tvQuit.setOnClickListener {
            // Set before dismissing, so the flag is already true when onDestroy reads it.
            this.quitResult = true
            dismissAllowingStateLoss()
        }
        tvContinue.setText(continueResId)
        tvContinue.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun show(fm: FragmentManager, retentionDays: Int, titleResId: Int, continueResId: Int, callback: (Boolean) -> Unit) {
            WelfareRetentionDialog().run {
                this.setRetentionDays(retentionDays)
                this.setTitleResId(titleResId)
                this.setContinueResId(continueResId)
                this.setCallback(callback)
                show(fm, "WelfareRetention")
            }
        }

    }

    private fun setRetentionDays(retentionDays: Int) {
        this.retentionDays = retentionDays
    }


    private fun setTitleResId(titleResId: Int) {
        this.titleResId = titleResId
    }

    private fun setContinueResId(continueResId: Int) {
        this.continueResId = continueResId
    }

    private fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
    }


}
