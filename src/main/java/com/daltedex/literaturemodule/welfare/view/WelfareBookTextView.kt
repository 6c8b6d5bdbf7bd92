/*
 * Draws a page of text lines with TextPageLayout on top of the view's normal drawing. setPageData
 * only stores the lines, so nothing is redrawn until the view is invalidated.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.daltedex.literaturemodule.welfare.TextPageLayout
import com.daltedex.literaturemodule.welfare.bean.TextLine

class WelfareBookTextView : View {

    private var pageData: List<TextLine>? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle)


    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Runs after super.draw, so the lines are drawn over the background.
        TextPageLayout.drawLines(canvas, pageData)
    }

    fun setPageData(data: List<TextLine>) {
        pageData = data
    }
}
