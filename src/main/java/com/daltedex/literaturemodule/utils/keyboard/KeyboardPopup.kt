/*
 * Estimates the soft keyboard height from a zero-width, full-height popup that resizes with the
 * input method. show registers a global layout listener and shows the popup over the activity's
 * content view. Every layout pass then calls updateKeyboardHeight, which compares the visible
 * frame bottom with the first bottom it saw and reports the result to the listener, along with the
 * orientation read at construction. dismiss removes the layout listener, and release also drops
 * the height listener.
 */
package com.daltedex.literaturemodule.utils.keyboard

import android.app.Activity
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow

/**
 * 监听PopupWindow可见区域的变化，用于计算出键盘的高度
 */

class KeyboardPopup(private val activity: Activity) : PopupWindow(activity), ViewTreeObserver.OnGlobalLayoutListener {
    //IME弹出之前可见区域的底部位置
    private var maxBottom: Int = 0

    private var listener: KeyboardHeightListener? = null

    private var portraitKeyboardHeight = 0
    private var landscapeKeyboardHeight = 0
    private var keyboardOffset = 0
    /**
     * This holds the last offset judged too small to be a keyboard, and it is subtracted from
     * later offsets.
     */
    private var lastKeyboardHeight = 0

    //获取当前横竖屏状态
    private val orientation = activity.resources.configuration.orientation

    private val anchorView: View = activity.findViewById(android.R.id.content)
    private val contentLayout: View

    init {
        contentLayout = LinearLayout(activity)
        setContentView(contentLayout)

        // ADJUST_RESIZE makes the popup shrink above the keyboard, which moves the bottom of its
        // visible frame.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE

        inputMethodMode = INPUT_METHOD_NEEDED

        // Zero width with full height lets the frame follow the screen height; not focusable, so
        // input stays with the activity.
        width = 0
        isFocusable = false
        height = ViewGroup.LayoutParams.MATCH_PARENT
    }

    private fun hideSystemUi(v: View?) {
        v?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun updateKeyboardHeight() {
        val screenSize = Point()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getSize(screenSize)
        val rect = Rect()
        contentLayout.getWindowVisibleDisplayFrame(rect)

        if (maxBottom == 0) {
            //当IME未弹出前，初始化可见区域的底部位置
            maxBottom = rect.bottom
        }

        keyboardOffset = maxBottom - rect.bottom

        // For example, with maxBottom 2000, a frame bottom of 1200 and a frame height of 1100, the
        // offset is 800, which is at least 220, so it is reported as 800 minus lastKeyboardHeight.
        // An offset of 100, or a negative one, is stored instead and reported as 0.
        if ((keyboardOffset <= 0 || keyboardOffset >= rect.height() / 5) && keyboardOffset >= 0) {
            //偏移为0或不小于可见高度的五分之一时，减去上次记录的偏移
            keyboardOffset = maxOf(0, keyboardOffset - lastKeyboardHeight)
        } else {
            //其他情况记录到lastKeyboardHeight，并视为键盘未弹出
            lastKeyboardHeight = keyboardOffset
            keyboardOffset = 0
        }
        if (keyboardOffset == 0) {
            notifyHeightChanged(0, orientation)
        } else if (orientation != ORIENTATION_PORTRAIT) {
            landscapeKeyboardHeight = keyboardOffset
            notifyHeightChanged(landscapeKeyboardHeight, orientation)
        } else {
            portraitKeyboardHeight = keyboardOffset
            notifyHeightChanged(portraitKeyboardHeight, orientation)
        }
    }

    fun show() {
        // Does nothing until the anchor has a window token, or while the popup is already showing,
        // so the layout listener is added only once.
        if (!isShowing && anchorView.windowToken != null) {

            contentLayout.viewTreeObserver.addOnGlobalLayoutListener(this)

            setBackgroundDrawable(ColorDrawable(0))
            showAtLocation(anchorView, 0, 0, 0)

            hideSystemUi(contentLayout)
        }
    }

    override fun dismiss() {
        super.dismiss()
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        updateKeyboardHeight()
    }

    fun release() {
        listener = null
        dismiss()
    }

    fun setListener(listener: KeyboardHeightListener?) {
        this.listener = listener
    }

    private fun notifyHeightChanged(keyboardHeight: Int, whichOrientation: Int) {
        listener?.onKeyboardHeightChanged(keyboardHeight, whichOrientation)
    }
}
