/*
 * Shows a book's title and synopsis in a dialog anchored to the bottom of the screen that keeps
 * the system navigation bar hidden. The companion show() stores the two strings on a new instance
 * and adds it under the tag "BookSynopsis", and it refuses a second copy while one is still
 * attached. setupWindow shapes the window and installs WindowUiVisibilityListener, which reapplies
 * the immersive flags whenever the system changes them. onViewCreated then copies the stored
 * strings into the layout's text views and wires the close icon.
 */
package com.daltedex.literaturemodule.book.read.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment

class BookSynopsisDialog : BaseDialogFragment() {
    private var title: String? = null
    private var synopsis: String? = null

    companion object {
        fun show(fm: FragmentManager, title: String?, synopsis: String?) {
            // If a fragment is already registered under this tag, the call does nothing, so
            // repeated calls open only one dialog.
            if (fm.findFragmentByTag("BookSynopsis") != null) {
                return
            }
            // The strings are set directly on the new instance, and onViewCreated reads them once
            // the view is built.
            val dialog = BookSynopsisDialog().apply {
                this.title = title
                this.synopsis = synopsis
            }
            dialog.show(fm, "BookSynopsis")
        }
    }

    override fun getLayoutId() = R.layout.dialog_book_synopsis

    override fun setupWindow() {
        dialog?.window?.let { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            // Keep the navigation bar hidden while the dialog is shown
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            // Showing a system bar clears the hide flags, so the listener sets them again after
            // each change.
            window.decorView.setOnSystemUiVisibilityChangeListener(
                WindowUiVisibilityListener(window)
            )
            val params = window.attributes
            window.setGravity(Gravity.BOTTOM)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            params.dimAmount = 0.3f
            // Full width with height sized to content, so together with BOTTOM gravity the dialog
            // sits along the bottom edge.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The no-title feature has to be requested before content is added to the window, which is
        // why this runs before super builds the view.
        dialog?.window?.let {
            it.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ManropeSemiBoldTextView>(R.id.tv_title).text = title
        requireView().findViewById<ManropeRegularTextView>(R.id.tv_synopsis).text = synopsis
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            // dismissAllowingStateLoss does not throw if the host state has already been saved
            // when the close icon is tapped.
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
