/*
 * Shows a three-row filter popup beside an anchor view and reports the picked row as 0, 1 or 2
 * through the callback. The popup layout is inflated once at construction and reused on every
 * show. `show` restyles the rows to mark the current choice and attaches their click listeners,
 * and only then displays the window. A row tap calls back with its index and then dismisses the
 * window.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R

class TagsFilterPopup(mAnchor: View, mCallback: (Int) -> Unit) : View.OnClickListener {

    private val anchor: View = mAnchor
    private val popupView: View = View.inflate(mAnchor.context, R.layout.view_yml_tags_popup, null)
    private val callback: (Int) -> Unit = mCallback
    /**
     * Focusable and outside-touchable, so touches outside the window close it.
     */
    private val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        isFocusable = true
        isOutsideTouchable = true
        isTouchable = true
    }

    /**
     * The row matching `type` gets bold orange text and a visible icon, and the other rows get
     * medium dark text with the icon hidden. A `type` outside 0..2 marks no row. Click listeners
     * are attached here too, so rows respond only after the first `show`.
     */
    private fun updateFilterStyles(type: Int) {
        val bold = TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")
        val medium = TypefaceCache.getTypeface("fonts/Manrope_Medium.ttf")
        val orangeColor = Color.parseColor("#FF7900")
        val black = Color.parseColor("#1A1A1A")

        popupView.findViewById<FrameLayout>(R.id.sAll).run {
            val tv = popupView.findViewById<TextView>(R.id.sAll_Text)
            val icon = popupView.findViewById<ImageView>(R.id.sAll_Icon)
            setOnClickListener(this@TagsFilterPopup)

            if (type == 0) {
                tv.typeface = bold
                tv.setTextColor(orangeColor)
                icon.visibility = View.VISIBLE
            } else {
                tv.typeface = medium
                tv.setTextColor(black)
                icon.visibility = View.GONE
            }
        }

        popupView.findViewById<FrameLayout>(R.id.sOngoing).run {
            val tv = popupView.findViewById<TextView>(R.id.sOngoing_Text)
            val icon = popupView.findViewById<ImageView>(R.id.sOngoing_Icon)
            setOnClickListener(this@TagsFilterPopup)

            if (type == 1) {
                tv.typeface = bold
                tv.setTextColor(orangeColor)
                icon.visibility = View.VISIBLE
            } else {
                tv.typeface = medium
                tv.setTextColor(black)
                icon.visibility = View.GONE
            }
        }

        popupView.findViewById<FrameLayout>(R.id.sCompleted).run {
            val tv = popupView.findViewById<TextView>(R.id.sCompleted_Text)
            val icon = popupView.findViewById<ImageView>(R.id.sCompleted_Icon)
            setOnClickListener(this@TagsFilterPopup)

            if (type == 2) {
                tv.typeface = bold
                tv.setTextColor(orangeColor)
                icon.visibility = View.VISIBLE
            } else {
                tv.typeface = medium
                tv.setTextColor(black)
                icon.visibility = View.GONE
            }
        }
    }

    /**
     * The callback runs before dismissal, so it still sees the popup open.
     */
    private fun onFilterSelected(type: Int) {
        callback(type)
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    /**
     * Restyling happens even while the window is already showing, but the window is not moved
     * then.
     */
    fun show(selectedType: Int) {
        updateFilterStyles(selectedType)
        if (!popupWindow.isShowing) {
            val location = IntArray(2)
            anchor.getLocationOnScreen(location)
            // Gives the anchor's top as a fraction of screen height, with the height floored at 1
            // to avoid dividing by zero. For example, an anchor at y=1500 on a 2000 px screen
            // gives 0.75, which exceeds 0.7 and selects the −210 dp offset.
            val screenRatio =  location[1].toFloat() / ScreenUtil.getScreenHeight().coerceAtLeast(1)

            val popupWindowY = if (screenRatio > 0.7f) {
                // 锚点接近屏幕底部时向上弹出
                DimenUtils.dpToPx(-210)
            } else {
                DimenUtils.dpToPx(-15)
            }

            // Shifts the popup 16 dp left of the anchor and applies the vertical offset chosen
            // above.
            popupWindow.showAsDropDown(anchor, DimenUtils.dpToPx(-16), popupWindowY, Gravity.TOP or Gravity.START)
        }
    }

    /**
     * Clicks from any other id are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.sAll -> {
                onFilterSelected(0)
            }
            R.id.sOngoing -> {
                onFilterSelected(1)
            }
            R.id.sCompleted -> {
                onFilterSelected(2)
            }
        }
    }

}
