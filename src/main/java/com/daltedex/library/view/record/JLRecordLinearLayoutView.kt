/*
 * Abstract vertical LinearLayout that turns window attach and detach into two abstract hooks, each
 * called after the framework's own handling.
 */
package com.daltedex.library.view.record

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * @description:活动记录LinearLayout
 * @see [JLRecordFrameLayoutView]
 */
abstract class JLRecordLinearLayoutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    var mVisible = false

    /**视图添加到window*/
    abstract fun onViewAttached()

    /**视图准备从window移除*/
    abstract fun onViewDetached()

    init {
        // Runs after the LinearLayout constructor has read XML attributes, so any orientation set
        // in layout XML is replaced by vertical.
        orientation = VERTICAL
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onViewAttached()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onViewDetached()
    }
}
