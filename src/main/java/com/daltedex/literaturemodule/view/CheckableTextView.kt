/*
 * A text view that implements Checkable. It adds android's state_checked to its drawable state
 * while checked, so state-list backgrounds and colours can follow the checked flag.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatTextView

class CheckableTextView : AppCompatTextView, Checkable {

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }

    private var mChecked: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun isChecked(): Boolean {
        return mChecked
    }

    /**
     * Asks for one extra slot so that state_checked can be merged into the array without
     * overflowing it.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        mChecked = checked
        // Makes android call onCreateDrawableState again, which applies the new flag to the
        // drawables.
        refreshDrawableState()
    }

    override fun toggle() {
        setChecked(!mChecked)
    }
}
