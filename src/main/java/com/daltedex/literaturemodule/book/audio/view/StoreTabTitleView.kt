/*
 * Tab title layout that inflates one title text view and recolors and rescales it when the d_2
 * callbacks fire. The two-argument a and b overrides set the normal or selected color outright.
 * The four-argument overrides pass the progress value and both colors to a.a, set the result as
 * the text color, and scale the whole view from minScale up to minScale plus 0.35. normalColor,
 * selectedColor and minScale are read on every callback, so set them before the tab starts
 * receiving them.
 */
package com.daltedex.literaturemodule.book.audio.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.daltedex.literaturemodule.R

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d_2
import net.lucode.hackware.magicindicator.e.a

class StoreTabTitleView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), d_2 {

    var normalColor: Int = 0
    var selectedColor: Int = 0
    var minScale = 0.75f

    init {
        View.inflate(context, R.layout.view_store_tab_title, this)
        gravity = Gravity.CENTER
    }

    override fun a(index: Int, totalCount: Int) {
        findViewById<TextView>(R.id.tv_title)?.setTextColor(normalColor)
    }

    override fun b(index: Int, totalCount: Int) {
        findViewById<TextView>(R.id.tv_title)?.setTextColor(selectedColor)
    }

    fun setText(text: String?) {
        findViewById<TextView>(R.id.tv_title)?.text = text
        // Keeps long titles on one line.
        findViewById<TextView>(R.id.tv_title)?.setSingleLine()
    }

    fun setTextSize(unit: Int, size: Float) {
        findViewById<TextView>(R.id.tv_title).setTextSize(unit, size)
    }

    fun setTextStyle(tf: Typeface) {
        findViewById<TextView>(R.id.tv_title)?.typeface = tf
    }

    override fun a(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        val color = a.a(enterPercent, normalColor, selectedColor)
        findViewById<TextView>(R.id.tv_title)?.setTextColor(color)
        // With the default minScale, enterPercent 0 gives scale 0.75 and enterPercent 1 gives 1.1.
        scaleX = minScale + 0.35f * enterPercent
        scaleY = minScale + 0.35f * enterPercent
    }

    override fun b(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        val color = a.a(leavePercent, selectedColor, normalColor)
        findViewById<TextView>(R.id.tv_title)?.setTextColor(color)
        // This mirrors the entering case: leavePercent 0 keeps 1.1, and leavePercent 1 returns to
        // 0.75 with the default minScale.
        scaleX = minScale + 0.35f * (1f - leavePercent)
        scaleY = minScale + 0.35f * (1f - leavePercent)
    }

}
