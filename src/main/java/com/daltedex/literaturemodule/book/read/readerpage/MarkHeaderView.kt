/*
 * A header view for a pull-to-refresh layout that inflates a bookmark layout holding a prompt text
 * and an arrow image. When the refresh state changes, the tip switches between a pull-down prompt
 * and a release prompt for adding a bookmark, and the arrow animates between 0 and 180 degrees.
 * The lateinit views are assigned in initView during construction, so they are set before any
 * state callback reads them. setVisibleHeight resizes only the inflated container, and most other
 * overrides do nothing.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.daltedex.library.utils.DimenUtil
import com.daltedex.literaturemodule.R
import com.scwang.smartrefresh.layout.b.g
import com.scwang.smartrefresh.layout.b.i
import com.scwang.smartrefresh.layout.b.j
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.b

class MarkHeaderView : LinearLayout, g {

    private lateinit var mArrowImageView: ImageView
    private lateinit var mTip: TextView
    private lateinit var mContainer: ConstraintLayout

    constructor(context: Context) : super(context) {
        initView()
    }

    /**
     * Delegates to the one-argument constructor, so initView runs exactly once and the attribute
     * set is not passed on.
     */
    constructor(context: Context, attrs: AttributeSet) : this(context)

    var mMeasuredHeight = 0

    override fun getView(): View = this

    override fun getSpinnerStyle(): b = b.d

    override fun setPrimaryColors(vararg colors: Int) {
    }

    private fun initView() {
        // Inflated with a null root, so the layout's own root params are dropped; addView below
        // gives it MATCH_PARENT in both directions.
        mContainer = LayoutInflater.from(context).inflate(R.layout.layout_book_mark, null) as ConstraintLayout
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0, 0, 0, 0)
        setLayoutParams(layoutParams)
        setPadding(0, 0, 0, 0)
        addView(mContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        gravity = Gravity.CENTER
        mArrowImageView = findViewById(R.id.img_arrow)
        mTip = findViewById(R.id.tv_tip)
        // 30 dp is converted to pixels for the current screen density.
        minimumHeight = DimenUtil.Companion.dp2px(30F)
    }

    override fun a(kernel: i, height: Int, maxDragHeight: Int) {
    }

    fun setVisibleHeight(height: Int) {
        var height = height
        // Negative heights are clamped, e.g. -12 becomes 0, since -1 and -2 would otherwise be
        // read as MATCH_PARENT and WRAP_CONTENT.
        if (height < 0) height = 0
        val lp = mContainer.layoutParams
        lp.height = height
        mContainer.layoutParams = lp
    }

    override fun b(refreshLayout: j, height: Int, maxDragHeight: Int) {

    }

    override fun a(refreshLayout: j, fromTouch: Boolean): Int {
        return 10
    }

    override fun a(refreshLayout: j, oldState: RefreshState, newState: RefreshState) {
        // None and PullDownToRefresh share the pull prompt with the arrow back at 0 degrees,
        // ReleaseToRefresh flips it to 180, and any other state keeps the last text and rotation.
        when (newState) {
            RefreshState.None, RefreshState.PullDownToRefresh -> {
                mTip.text = "下拉添加书签"
                mArrowImageView.animate().rotation(0f)
            }
            RefreshState.ReleaseToRefresh -> {
                mTip.text = "松手添加书签"
                mArrowImageView.animate().rotation(180f)
            }
            else
            -> {
            }
        }
    }

    override fun a(percentX: Float, offsetX: Int, offsetMax: Int) {
    }


    override fun a(isDragging: Boolean, percent: Float, moveDistance: Int, pageHeight
    : Int, maxDragHeight: Int) {
    }

    override fun a(refreshLayout: j, height: Int, maxDragHeight: Int) {

    }

    override fun a(): Boolean  = false
}
