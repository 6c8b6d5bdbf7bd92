/*
 * Abstract FrameLayout that turns window attach and detach into two abstract hooks, each called
 * after the framework's own handling.
 */
package com.daltedex.library.view.record

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * @description:活动记录FrameLayout
 * @see [JLRecordLinearLayoutView]
 */
abstract class JLRecordFrameLayoutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var mVisible = false

    /**视图添加到window*/
    abstract fun onViewAttached()

    /**视图准备从window移除*/
    abstract fun onViewDetached()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs after super, so subclass code sees the view already attached.
        onViewAttached()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onViewDetached()
    }

}
