/*
 * Shows privacy detail text with two buttons, all hidden until given text, and makes the builder's
 * button setters configure these layout buttons. Each click records a usage event, calls the
 * caller's listener with the matching DialogInterface button constant, then dismisses the dialog.
 * onDialogShown records a shown event through the same reporting path.
 */
package com.garsalia.components.info.ui

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.garsalia.components.info.PrivacyPolicyHelper
import com.garsalia.components.info.R

class PrivacyDetailBuilder(context: Context, dialogBuilderId: String) :
  BaseDialogBuilder(context, R.style.Theme_Privacy_Detail_Dialog, dialogBuilderId) {
  private var positiveButton: AppCompatButton? = null
  private var negativeButton: AppCompatButton? = null

  override fun inflateContent() {
    // Inflated without a parent; the base class then hands it to setView.
    contentView = inflater!!.inflate(R.layout.privacy_detail_dialog_layout, null)
    messageView = contentView!!.findViewById<View>(R.id.privacy_policy_detail_text) as AppCompatTextView?
    negativeButton = contentView!!.findViewById<View>(R.id.privacy_detail_negative_btn) as AppCompatButton?
    positiveButton = contentView!!.findViewById<View>(R.id.privacy_detail_positive_btn) as AppCompatButton?
    messageView?.visibility = View.GONE
    negativeButton?.visibility = View.GONE
    positiveButton?.visibility = View.GONE
  }

  override fun onDialogShown() {
    reportUsage("DIALOG", "shown")
  }

  private fun reportUsage(action: String, value: String) {
    // For action "BTN_OK" and value "clicked" the path is
    // "/GDPR_DATA/PRIVACY_FEATURE_DIALOG/BTN_OK", with source set to this builder's id.
    val eventPath = "/GDPR_DATA/PRIVACY_FEATURE_DIALOG/$action"
    val params = HashMap<String, String>()
    params["source"] = dialogBuilderId
    params["value"] = value
    PrivacyPolicyHelper.getInstance(dialogContext).recordEventValues("usage_gdpr", eventPath, params)
  }

  override fun setPositiveButton(
    charSequence: CharSequence,
    onClickListener: DialogInterface.OnClickListener?,
  ): AlertDialog.Builder {
    updatePositiveButton(charSequence, onClickListener)
    return this
  }

  fun updatePositiveButton(
    charSequence: CharSequence,
    onClickListener: DialogInterface.OnClickListener?,
  ): PrivacyDetailBuilder {
    positiveButton?.run {
      // Empty text hides the button, but the text and click handler are still applied.
      if (TextUtils.isEmpty(charSequence)) {
        visibility = View.GONE
      } else {
        visibility = View.VISIBLE
      }
      text = charSequence
      // These are layout buttons, not the dialog's own, so the click handler is wired here rather
      // than through the parent builder.
      setOnClickListener(PositiveClickListener(this@PrivacyDetailBuilder, onClickListener))
    }
    return this
  }

  override fun setNegativeButton(charSequence: CharSequence, onClickListener: DialogInterface.OnClickListener?): AlertDialog.Builder {
    updateNegativeButton(charSequence, onClickListener)
    return this
  }

  fun updateNegativeButton(charSequence: CharSequence, onClickListener: DialogInterface.OnClickListener?): PrivacyDetailBuilder {
    negativeButton?.run {
      if (TextUtils.isEmpty(charSequence)) {
        visibility = View.GONE
      } else {
        visibility = View.VISIBLE
      }
      text = charSequence
      setOnClickListener(NegativeClickListener(this@PrivacyDetailBuilder, onClickListener))
    }
    return this
  }

  internal class PositiveClickListener(private val builder: PrivacyDetailBuilder, private val listener: DialogInterface.OnClickListener?) :
    View.OnClickListener {
    override fun onClick(view: View) {
      builder.reportUsage("BTN_OK", "clicked")
      // Runs before dismiss, so the caller's listener gets the dialog while it is still open.
      listener?.onClick(builder.dialog, DialogInterface.BUTTON_POSITIVE)
      builder.dismiss()
    }
  }

  internal class NegativeClickListener(private val builder: PrivacyDetailBuilder, private val mListener: DialogInterface.OnClickListener?) :
    View.OnClickListener {
    override fun onClick(view: View) {
      builder.reportUsage("BTN_CANCEL", "clicked")
      // Same order as the positive handler, with a BTN_CANCEL event and BUTTON_NEGATIVE.
      mListener?.onClick(builder.dialog, DialogInterface.BUTTON_NEGATIVE)
      builder.dismiss()
    }
  }
}
