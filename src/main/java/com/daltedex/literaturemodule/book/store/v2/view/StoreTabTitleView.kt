/*
 * Tab title for an indicator: centered text that changes color, weight and scale as its tab is
 * selected, deselected or swiped. The two-argument a and b set the resting normal and selected
 * looks. The four-argument overloads take a percent, set the color from a_2.a and set the scale
 * between minScale and minScale + 0.35. Every method reaches the single title TextView through a
 * lazily built id cache.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.daltedex.literaturemodule.R
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d_2
import net.lucode.hackware.magicindicator.e.a_2

class StoreTabTitleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), d_2 {

    /**
     * Both colors stay 0 until the caller sets them, and they are read on each state change.
     */
    var selectedColor: Int = -0
    var normalColor: Int = -0
    /**
     * Scale at enterPercent 0; with the default 0.75, an entering tab reaches 1.1 at percent 1.
     */
    var minScale: Float = 0.75f

    init {
        View.inflate(context, R.layout.view_store_tab_title, this)
        gravity = Gravity.CENTER
    }

    override fun a(index: Int, totalCount: Int) {
        (findViewCached(R.id.tv_title) as TextView?)?.setTextColor(normalColor)
        (findViewCached(R.id.tv_title) as TextView?)?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    override fun b(index: Int, totalCount: Int) {
        (findViewCached(R.id.tv_title) as TextView?)?.setTextColor(selectedColor)
        (findViewCached(R.id.tv_title) as TextView?)?.typeface = Typeface.DEFAULT_BOLD
    }

    fun setText(text: String?) {
        (findViewCached(R.id.tv_title) as TextView?)?.text = text
        (findViewCached(R.id.tv_title) as TextView?)?.setSingleLine()
    }

    /**
     * Unlike the other setters, this one throws when the title view is missing instead of skipping
     * it.
     */
    fun setTextSize(unit: Int, size: Float) {
        (findViewCached(R.id.tv_title) as TextView).setTextSize(unit, size)
    }

    fun setTextStyle(tf: Typeface) {
        (findViewCached(R.id.tv_title) as TextView?)?.typeface = tf
    }

    override fun a(
        index: Int, totalCount: Int,
        enterPercent: Float, leftToRight: Boolean
    ) {
        val color = a_2.a(enterPercent, normalColor, selectedColor)
        (findViewCached(R.id.tv_title) as TextView?)?.setTextColor(color)
        // With minScale 0.75, an enterPercent of 0.5 gives 0.925.
        val scale = minScale + enterPercent * 0.35f
        scaleX = scale
        scaleY = scale
    }

    override fun b(
        index: Int, totalCount: Int,
        leavePercent: Float, leftToRight: Boolean
    ) {
        val color = a_2.a(leavePercent, selectedColor, normalColor)
        (findViewCached(R.id.tv_title) as TextView?)?.setTextColor(color)
        // Mirrors the enter scale: runs from minScale + 0.35 at leavePercent 0 down to minScale at 1.
        val scale = minScale + (1f - leavePercent) * 0.35f
        scaleX = scale
        scaleY = scale
    }

    /**
     * Builds the cache on first use. A failed lookup is stored as null and retried on the next
     * call.
     */
    private fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    private var viewCache: MutableMap<Int, View>? = null
}
