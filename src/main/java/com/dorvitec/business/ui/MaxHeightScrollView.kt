/*
 * A ScrollView that caps its own height at the maxHeight attribute from layout XML. Without that
 * attribute it measures exactly like a plain ScrollView.
 */
package com.dorvitec.business.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView

import com.dorvitec.business.R

/**
 * 限制最大高度的ScrollView
 */
class MaxHeightScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScrollView(context, attrs, defStyleAttr) {
    /**
     * 最大高度
     */
    private var maxHeight = -1f

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, defStyleAttr, 0)
        // -1f marks the attribute as absent. getDimension returns pixels already converted from
        // the XML unit.
        maxHeight = a.getDimension(R.styleable.MaxHeightScrollView_maxHeight, -1f)

        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST keeps small content small: with maxHeight 300px, 120px of content measures 120,
        // while 900px measures 300 and scrolls. When a cap is set, it replaces the parent's height
        // spec entirely.
        super.onMeasure(widthMeasureSpec, if (maxHeight != -1f) View.MeasureSpec.makeMeasureSpec(maxHeight.toInt(), View.MeasureSpec.AT_MOST) else heightMeasureSpec)
    }
}
