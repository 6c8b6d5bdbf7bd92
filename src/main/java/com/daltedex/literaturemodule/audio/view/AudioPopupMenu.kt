/*
 * Shows a list of text options in a focusable popup above an anchor view and reports the tapped
 * position to a TimerSelectListener. setItems should run before showAt, because showAt sizes the
 * popup from the row count that setItems records. A tap on a row goes through ItemClickListener to
 * onItemSelected, which forwards the position and closes the window. Closing the window by a tap
 * or by touching outside reaches the listener's onDismiss through the dismiss listener set in
 * init.
 */
package com.daltedex.literaturemodule.audio.view

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import app.util.dimen.DimenUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.listener.TimerSelectListener
import com.daltedex.literaturemodule.audio.utils.ImageLoadHelper

class AudioPopupMenu(
    private val mAnchor: View,
    private val mCallback: TimerSelectListener
) {
    private val popupWindow: PopupWindow
    private val contentView: View =
        View.inflate(mAnchor.context, R.layout.view_audio_popup, null)
    /**
     * Row count from the last setItems call; showAt multiplies it by the 45 dp row height, so
     * before any setItems call the height estimate is zero.
     */
    private var itemCount = 0

    init {
        popupWindow = PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            isFocusable = true
            isOutsideTouchable = true
            isTouchable = true
            setOnDismissListener {
                mCallback.onDismiss()
            }
        }
    }

    /**
     * Rows are appended to the container and nothing here removes rows from an earlier call.
     */
    fun setItems(selectedIndex: Int, list: List<String>) {
        val container = contentView.findViewById<LinearLayout>(R.id.itemContainer)
        list.forEachIndexed { index, option ->
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DimenUtils.dpToPx(45)
            )
            AudioPopupItem(mAnchor.context).apply {
                val isSelected = index == selectedIndex
                val isLast = index == list.lastIndex
                bind(option, isSelected, isLast)
                setOnClickListener(ItemClickListener(option, index, this@AudioPopupMenu, selectedIndex, list, container))
                container.addView(this, params)
            }
        }
        itemCount = list.size
    }

    /**
     * Does nothing if the popup is already showing; for example, three rows at 3x density give
     * popupHeight 405 px, so an anchor whose top is at screen y 1500 puts popupY at 1095.
     */
    fun showAt(parent: View, gravity: Int) {
        if (popupWindow.isShowing) {
            return
        }

        val popupWidth = DimenUtils.dpToPx(210);
        val popupHeight = itemCount * DimenUtils.dpToPx(45);
        val marginHor = DimenUtils.dpToPx(12);

        // With END gravity, a 1080 px parent at 3x density gives 1080 - 36 - 630 = 414; with START
        // it becomes the 36 px margin.
        var popupX = parent.width -marginHor - popupWidth
        if (gravity == Gravity.START) {
            popupWindow.animationStyle = com.qmuiteam.qmui.R.style.QMUI_Animation_PopUpMenu_Left
            popupX = marginHor
        } else {
            popupWindow.animationStyle = com.qmuiteam.qmui.R.style.QMUI_Animation_PopUpMenu_Right
        }

        // The popup sits directly above the anchor
        val locations = IntArray(2) { 0 }
        mAnchor.getLocationOnScreen(locations)
        val popupY = locations[1] - popupHeight

        val blurredImageView : ImageView = contentView.findViewById(R.id.itemBlur)
        ImageLoadHelper.loadBlurredRegion(
            parent, blurredImageView,
            popupX, popupY, popupWidth, popupHeight
        )

        // popupX only sets the blurred region; the window itself is offset marginHor from the side
        // named by gravity.
        popupWindow.showAtLocation(mAnchor, gravity or Gravity.TOP, marginHor, popupY)
    }

    private fun onItemSelected(position: Int) {
        // The position is reported before dismissing, so the listener gets onTimerSelected before
        // onDismiss.
        mCallback.onTimerSelected(position)
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }

    private class ItemClickListener(item: String,
                                    private val position: Int,
                                    private val menu: AudioPopupMenu,
                                    selectedIndex: Int,
                                    options: List<String>,
                                    private val container: LinearLayout) : View.OnClickListener {
        override fun onClick(v: View?) {
            menu.onItemSelected(position)
        }
    }
}
