/*
 * Shows a full-screen, dimmed dialog asking the user to confirm a logout. It is meant to be opened
 * through show(), which stores the caller's callback. Close and cancel report false, confirm
 * reports true, and each one then dismisses the dialog.
 */
package com.daltedex.literaturemodule.user.account

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment

class LogoutConfirmDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Set only by show(); an instance created any other way has no callback, and its buttons just
     * dismiss.
     */
    private var callback: ((Boolean) -> Unit)? = null

    companion object {
        fun show(fm: FragmentManager, callback: (Boolean) -> Unit) {
            val dialog = LogoutConfirmDialog()
            dialog.callback = callback
            dialog.show(fm, "LogoutConfirm")
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_logout_confirm

    override fun setupWindow() {
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The window itself is transparent so that only the layout draws, while the content
            // behind is dimmed at 0.7.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.7f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tapping outside or pressing back closes the dialog without calling the callback.
        isCancelable = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvCancel).setOnClickListener(this)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tvSure).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivClose,
            R.id.tvCancel -> {
                // The callback runs before dismissal. dismissAllowingStateLoss still closes the
                // dialog even after the host has saved its state.
                callback?.invoke(false)
                dismissAllowingStateLoss()
            }

            R.id.tvSure -> {
                callback?.invoke(true)
                dismissAllowingStateLoss()
            }
            else -> {
                // Any other clicked view closes the dialog without reporting anything.
                dismissAllowingStateLoss()
            }
        }
    }
}
