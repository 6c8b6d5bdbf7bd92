/*
 * A single tab label for the tab navigator: the layout is inflated into this centred
 * `LinearLayout`, and its title text is styled on selection. `onSelected` switches the title to
 * dark bold and `onDeselected` to grey regular. `onEnter` and `onLeave` do nothing, so the style
 * changes at once when selection changes rather than blending during a scroll. The title view is
 * found once and then reused through the same id-keyed cache pattern.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.MixTextView
import com.daltedex.literaturemodule.R
import java.util.HashMap
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class YMLTagsTabTitle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet ? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), IPagerTitleView {

    private var normalColor = Color.parseColor("#717171")
    private var selectedColor = Color.parseColor("#1A1A1A")

    /**
     * Id-to-view map created on first use by `findCachedView`.
     */
    private var viewCache: HashMap<Int, View> ? = null

    init {
        View.inflate(context, R.layout.view_yml_tags_tab, this)
        // Centres the inflated title within this layout.
        gravity = Gravity.CENTER
    }

    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
    }

    /**
     * Deselected tabs use the grey colour with the regular font weight.
     */
    override fun onDeselected(index: Int, totalCount: Int) {
        (findCachedView(R.id.tab_title) as MixTextView).setTextColor(normalColor)
        (findCachedView(R.id.tab_title) as MixTextView).typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
    }

    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
    }

    override fun onSelected(index: Int, totalCount: Int) {
        (findCachedView(R.id.tab_title) as MixTextView).setTextColor(selectedColor)
        (findCachedView(R.id.tab_title) as MixTextView).typeface = TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")
    }

    fun setText(text: String) {
        (findCachedView(R.id.tab_title) as MixTextView).text = text
    }

    /**
     * The first lookup per id runs `findViewById` and stores the result, and later ones return it.
     * A missing id makes the `!!` throw.
     */
    fun findCachedView(id: Int): View {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view!!
    }
}
