/*
 * Shows a bold 18 dp tab title whose color comes from a selector resource keyed on the selected
 * flag, which the two-argument overrides set and clear. The four-argument overrides instead set an
 * explicit color from a_2.a and a scale that runs from 1 toward minScale or toward 2 - minScale as
 * percent rises. Once the view is attached, the scale pivot moves to the bottom center on the
 * first layout, so scaling keeps the bottom edge fixed and the text horizontally centered.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.R

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d_2
import net.lucode.hackware.magicindicator.e.a_2

class StoreTabV3TitleView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), d_2 {

    var minScale = 0.85f
    /**
     * Only the four-argument overrides use these colors; the two-argument ones rely on the
     * selector set in init.
     */
    var selectedColor = Color.parseColor("#1399FF")
    var normalColor = Color.parseColor("#1A1A1A")

    private val textView: TextView

    init {
        gravity = Gravity.CENTER
        textView = TextView(context)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        var padding = DensityUtils.dpToPx(7.5f)
        textView.setPadding(padding, 0, padding, 0)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        textView.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_store_child_tab_color))
        addView(textView, layoutParams)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Width and height are zero before layout, so the pivot waits for the first global layout,
        // and the listener removes itself so it runs once per attach.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                textView.pivotX = (textView.width / 2).toFloat()
                textView.pivotY = textView.height.toFloat()

                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun setText(text: String?) {
        textView.setText(text)
    }

    override fun b(index: Int, totalCount: Int) {
        textView.setSelected(true)
    }

    override fun a(index: Int, totalCount: Int) {
        textView.setSelected(false)
    }

    override fun b(index: Int, totalCount: Int, percent: Float, leftToRight: Boolean) {
        // Passing one int to setTextColor replaces the color state list from init, so after this
        // call the selected flag alone no longer changes the color.
        var color = a_2.a(percent, selectedColor, normalColor)
        textView.setTextColor(color)
        // With minScale 0.85, percent 0.5 gives 1 - 0.15 * 0.5 = 0.925, and percent 1 gives 0.85.
        textView.setScaleX(1.0f + (minScale - 1.0f) * percent)
        textView.setScaleY(1.0f + (minScale - 1.0f) * percent)
    }

    override fun a(index: Int, totalCount: Int, percent: Float, leftToRight: Boolean) {
        var color = a_2.a(percent, normalColor, selectedColor)
        textView.setTextColor(color)
        // With minScale 0.85, percent 1 gives 1.15, mirroring the shrink in b.
        textView.setScaleX(1.0f + (1.0f - minScale) * percent)
        textView.setScaleY(1.0f + (1.0f - minScale) * percent)
    }
}
