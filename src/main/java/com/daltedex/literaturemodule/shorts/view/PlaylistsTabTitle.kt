/*
 * Tab title for the playlist tabs. It inflates view_playlists_tab into itself, and the
 * two-argument callbacks switch tab_title between a normal colour with the regular font and a
 * selected colour with the semibold font.
 */
package com.daltedex.literaturemodule.shorts.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import kotlinx.android.synthetic.main.view_playlists_tab.*
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d_2

class PlaylistsTabTitle @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), d_2 {

    private var normalColor = Color.parseColor("#CDFFFFFF")
    private var selectedColor = Color.parseColor("#FF7900")

    init {
        // This must run before setText or any callback, because tab_title lives in this inflated
        // layout.
        View.inflate(context, R.layout.view_playlists_tab, this)
        gravity = Gravity.CENTER
    }

    fun setText(text: String) {
        tab_title.text = text
    }

    /**
     * Both four-argument callbacks are empty, so the title's look changes only when a(p0, p1) or
     * b(p0, p1) runs, in a single step.
     */
    override fun a(p0: Int, p1: Int, p2: Float, p3: Boolean) {}

    override fun b(p0: Int, p1: Int, p2: Float, p3: Boolean) {}

    override fun a(p0: Int, p1: Int) {
        tab_title.setTextColor(normalColor)
        tab_title.setTypeface(TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf"))
    }

    override fun b(p0: Int, p1: Int) {
        tab_title.setTextColor(selectedColor)
        tab_title.setTypeface(TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf"))
    }
}
