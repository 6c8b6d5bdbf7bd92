/*
 * Builds the bar in code, with no layout file: four child views are added to a FrameLayout and
 * placed by gravity. The back image's click runs through one stored handler. Every setUpLeftImage
 * overload reduces its listener to that same () -> Boolean handler, so the last one set wins. The
 * bottom line and the right text start hidden.
 */
package com.daltedex.library.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * The screens' plain title bar: back image on the left, title in the middle, an optional text
 * action on the right and a bottom line. Tapping the back image asks the listener first; when the
 * listener does not handle it (returns false, or there is none) the hosting activity finishes.
 */
class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Callers override either name: onLeftClick defers to onClick. */
    interface OnLeftClickListener {
        /**
         * These two defaults call each other, so a listener that overrides either name is enough,
         * and overriding neither returns false. The three interfaces below pair their names the
         * other way round but follow the same rule.
         */
        fun onLeftClick(): Boolean = onClick()
        fun onClick(): Boolean = false
    }
    interface OnLeftImageClickListener {
        fun onLeftImageClick(): Boolean = onClick()
        fun onClick(): Boolean = false
    }
    interface LeftImageClickListener {
        fun onClick(): Boolean = onLeftImageClick()
        fun onLeftImageClick(): Boolean = false
    }
    interface LeftImageListener {
        fun onClick(): Boolean = onLeftImageClick()
        fun onLeftImageClick(): Boolean = false
    }

    /**
     * Pixels per dp. At density 2.0, 12 * dp gives 24 px of side padding.
     */
    private val dp = resources.displayMetrics.density
    val leftImage = ImageView(context)
    val title = TextView(context)
    val rightText = TextView(context)
    /**
     * The getter is renamed so Java sees titleBottomLineView(). Without this, the property getter
     * would clash with the explicit getTitleBottomLine() function below on the JVM.
     */
    @get:JvmName("titleBottomLineView")
    val titleBottomLine = View(context)
    /**
     * Null means no listener, and the click then finishes the activity.
     */
    private var leftHandler: (() -> Boolean)? = null

    init {
        leftImage.setImageResource(android.R.drawable.ic_menu_revert)
        leftImage.setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
        addView(leftImage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        title.setTextColor(Color.BLACK)
        title.maxLines = 1
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        rightText.setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
        rightText.gravity = Gravity.CENTER
        rightText.visibility = View.GONE
        addView(rightText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))
        titleBottomLine.setBackgroundColor(0x1F000000)
        titleBottomLine.visibility = View.GONE
        // The line height is the density truncated to an int but never below one pixel. Density
        // 0.75 truncates to 0 and becomes 1 px; density 2.625 gives 2 px.
        addView(titleBottomLine, LayoutParams(LayoutParams.MATCH_PARENT, maxOf(1, dp.toInt()), Gravity.BOTTOM))
        leftImage.setOnClickListener {
            // Only a handler that returns true keeps the activity. A false result or a null
            // handler finishes it, and nothing happens if no Activity is found in the context
            // chain.
            if (leftHandler?.invoke() != true) findActivity()?.finish()
        }
    }

    fun setTitle(text: CharSequence?) { title.text = text }

    fun setTitle(@StringRes resId: Int) { title.setText(resId) }

    fun setLeftImageVisible(visible: Boolean) {
        leftImage.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** [handler] returns true when it handled the click (otherwise the activity finishes). */
    fun setUpLeftImage(handler: (() -> Boolean)?) { leftHandler = handler }
    /**
     * Calling through a lambda keeps the listener's default chain. A null listener clears the
     * handler, which restores plain finishing.
     */
    fun setUpLeftImage(listener: OnLeftClickListener?) { leftHandler = listener?.let { l -> { l.onLeftClick() } } }
    fun setUpLeftImage(listener: OnLeftImageClickListener?) { leftHandler = listener?.let { l -> { l.onLeftImageClick() } } }
    fun setUpLeftImage(listener: LeftImageClickListener?) { leftHandler = listener?.let { l -> { l.onClick() } } }
    fun setUpLeftImage(listener: LeftImageListener?) { leftHandler = listener?.let { l -> { l.onClick() } } }

    fun setRightText(text: CharSequence?) {
        rightText.text = text
        // Null and empty text both hide the view, so setting "" removes the action.
        rightText.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setRightTextOnClickListener(listener: View.OnClickListener?) { rightText.setOnClickListener(listener) }

    /**
     * The Java names are fixed here because a setLeftImageVisible(Boolean) function already
     * exists. The property setter becomes setLeftImageVisibleProp and forwards to that function.
     */
    @get:JvmName("isLeftImageVisible")
    @set:JvmName("setLeftImageVisibleProp")
    var isLeftImageVisible: Boolean
        get() = leftImage.visibility == View.VISIBLE
        set(value) = setLeftImageVisible(value)

    /** Replaces the left image's default handling (finish the activity) by [listener]. */
    fun setLeftOnClickListener(listener: View.OnClickListener?) { leftImage.setOnClickListener(listener) }

    fun setLeftImage(drawable: Drawable?) { leftImage.setImageDrawable(drawable) }

    fun setTitleColor(color: Int) { title.setTextColor(color) }

    fun getTitleBottomLine(): View = titleBottomLine

    fun setLineVisibility(visibility: Int) { titleBottomLine.visibility = visibility }

    /**
     * Walks the baseContext chain, because the view's context may be a wrapper around the
     * activity. The walk stops at the first context that is not a ContextWrapper.
     */
    private fun findActivity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
