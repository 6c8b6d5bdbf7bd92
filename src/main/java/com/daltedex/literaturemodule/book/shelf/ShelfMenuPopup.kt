/*
 * Shows a drop-down menu under an anchor view with two entries, one opening shelf editing and one
 * opening the reading record. The PopupWindow is built once in the constructor, and show() and
 * dismiss() act only when its showing state allows. Each click starts the matching screen, reports
 * an analytics event and closes the menu. Every close reaches the optional listener through the
 * popup's dismiss callback.
 */
package com.daltedex.literaturemodule.book.shelf

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.edit.ShelfEditEntrance
import com.daltedex.literaturemodule.global.ActivityLauncher

class ShelfMenuPopup(
    mAnchor: View,
    activity: Activity,
    private val listener: ShelfMenuListener?,
    private var editDisabled: Boolean
) : View.OnClickListener {

    private val anchor: View = mAnchor
    private var popupWindow: PopupWindow? = null
    private var menuView: View? = null

    init {
        setupPopup(activity)
    }

    /**
     * onMenuShow fires only when the popup is not already open; the popup then opens below the
     * anchor with its end edge aligned to the anchor's end.
     */
    fun show() {
        popupWindow?.apply {
            if (!isShowing) {
                listener?.onMenuShow()
                showAsDropDown(anchor, 0, 0, Gravity.END)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_shelf_edit -> {
                ActivityLauncher.startShelfEdit(v.context, ShelfEditEntrance())
                EventReporter.reportValue(
                    "path_reading_record",
                    "key_top_menu_edit",
                    "click"
                )
            }
            R.id.tv_reading_record -> {
                ActivityLauncher.startReadingRecord(v.context)
                EventReporter.reportValue(
                    "path_reading_record",
                    "key_top_menu_record",
                    "click"
                )
            }
        }
        // Runs for any clicked id, so every click closes the menu and onMenuDismiss follows
        // through the dismiss listener.
        dismiss()
    }

    private fun setupPopup(activity: Activity) {
        menuView = LinearLayout.inflate(activity, R.layout.pop_shelf_menu, null)
        popupWindow = PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow?.apply {
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            contentView.setPadding(DimenUtils.dpToPx(12), 0, DimenUtils.dpToPx(12), 0)
            isTouchable = true
            isOutsideTouchable = true
            // An empty bitmap drawable gives the window a non-null background, which older Android
            // releases need before an outside touch can dismiss a PopupWindow.
            setBackgroundDrawable(BitmapDrawable(activity.resources, null as? Bitmap))
            setOnDismissListener {
                listener?.onMenuDismiss()
            }
            contentView.isFocusableInTouchMode = true
            isFocusable = true

            // The reading record entry is always made visible and clickable.
            menuView?.findViewById<View>(R.id.tv_reading_record)?.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener(this@ShelfMenuPopup)
            }

            val edit = menuView!!.findViewById<TextView>(R.id.tv_shelf_edit)
            edit?.setCompoundDrawablesWithIntrinsicBounds(
                ResUtils.getDrawable(R.drawable.ic_menu_item_edit_shelf),
                null,
                null,
                null
            )
            // A disabled edit entry stays visible, dimmed to 30% opacity, with no click handler,
            // so taps on it never reach onClick.
            if (editDisabled) {
                edit.alpha = 0.3f
                edit.setOnClickListener(null)
            } else {
                edit.alpha = 1F
                edit.setOnClickListener(this@ShelfMenuPopup)
            }

        }
    }

    fun dismiss() {
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
        }
    }

    interface ShelfMenuListener {
        fun onMenuShow()
        fun onMenuDismiss()
    }
}
