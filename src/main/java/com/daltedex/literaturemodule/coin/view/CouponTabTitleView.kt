/*
 * A tab title for a magic-indicator navigator. It inflates a layout holding `tv_title` and centers
 * it. The host's callbacks then restyle that text. The two-argument callbacks apply the normal or
 * the selected color and typeface. The progress callbacks set a color from `a_2.a`, using the
 * percent and both stored colors. The setters only store values, so nothing changes on screen
 * until a callback runs.
 */
package com.daltedex.literaturemodule.coin.view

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

/**
 * 优惠券 Tab 标题 View
 */
class CouponTabTitleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), d_2 {

    /**
     * Both colors stay 0 until their setters are called, so a callback that runs earlier applies
     * 0.
     */
    private var selectedColor: Int = 0
    private var normalColor: Int = 0
    /**
     * A null typeface means the callbacks leave the text's current typeface in place.
     */
    private var selectedTypeface: Typeface? = null
    private var normalTypeface: Typeface? = null

    init {
        View.inflate(context, R.layout.view_coupon_tab_title, this)
        gravity = Gravity.CENTER
    }

    override fun a(index: Int, totalCount: Int) {
        findViewById<TextView>(R.id.tv_title)?.setTextColor(normalColor)
        normalTypeface?.let { findViewById<TextView>(R.id.tv_title)?.typeface = it }
    }

    override fun b(index: Int, totalCount: Int) {
        findViewById<TextView>(R.id.tv_title)?.setTextColor(selectedColor)
        selectedTypeface?.let { findViewById<TextView>(R.id.tv_title)?.typeface = it }
    }

    /**
     * Only the color follows the progress. The typeface changes only in the two-argument
     * callbacks.
     */
    override fun a(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        val color = a_2.a(leavePercent, normalColor, selectedColor)
        findViewById<TextView>(R.id.tv_title)?.setTextColor(color)
    }

    override fun b(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        // The two colors are passed in the opposite order from the leaving callback.
        val color = a_2.a(enterPercent, selectedColor, normalColor)
        findViewById<TextView>(R.id.tv_title)?.setTextColor(color)
    }

    fun setNormalColor(color: Int) {
        normalColor = color
    }

    fun setNormalTypeface(typeface: Typeface) {
        normalTypeface = typeface
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
    }

    fun setSelectedTypeface(typeface: Typeface) {
        selectedTypeface = typeface
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.tv_title)?.text = text
    }
}
