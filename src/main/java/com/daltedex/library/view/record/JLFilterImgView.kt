/*
 * Image view that forwards pressed-state changes to its parent unchanged and carries a writable
 * press-status flag that starts as true; a null context fails at construction.
 */
package com.daltedex.library.view.record

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

open class JLFilterImgView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context!!, attrs, defStyleAttr) {

      var mPressStatus: Boolean = true

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
    }

}
