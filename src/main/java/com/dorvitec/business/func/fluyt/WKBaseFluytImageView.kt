/*
 * ImageView whose onDraw catches any Exception from normal drawing and prints it, so a failing
 * draw leaves that frame's image unpainted instead of crashing the app.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.ImageView

class WKBaseFluytImageView : ImageView {
    constructor(context: Context) : super(context)
    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
}
