/*
 * Builds a two-tab header for a ViewPager from an inflated layout. The men tab maps to page 0 and
 * the women tab to page 1. Tapping a tab changes the pager's page, and the pager's page-selected
 * callback then moves the underline and title selection, so the highlight follows both taps and
 * swipes. Taps do nothing until setViewPager has supplied the pager.
 */
package com.daltedex.literaturemodule.book.sort.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.daltedex.literaturemodule.R

/**
 * Indicator for men and women
 */
class IndicatorView(context: Context, set: AttributeSet) : RelativeLayout(context, set) {

    //ViewPager
    private var viewPager: ViewPager? = null

    //Men Layout
    private var menLayout: View? = null

    //Men Title
    private var menTitle: TextView? = null

    //Men Indicator
    private var menIndicator: View? = null

    //Women Layout
    private var womenLayout: View? = null

    //Women Title
    private var womenTitle: TextView? = null

    //Women Indicator
    private var womenIndicator: View? = null

    /**
     * Starts with the men title selected; the indicators' starting visibility comes from the
     * inflated layout.
     */
    init {
        View.inflate(context, R.layout.sort_viewpager_indicator_view, this)

        menLayout = findViewById(R.id.men_ll)
        menTitle = findViewById(R.id.men_title)
        menIndicator = findViewById(R.id.view_men)

        womenLayout = findViewById(R.id.women_ll)
        womenTitle = findViewById(R.id.women_title)
        womenIndicator = findViewById(R.id.view_women)

        // Until a pager is attached, viewPager is null and the tap is ignored.
        menLayout?.setOnClickListener {
            viewPager?.currentItem = 0
        }

        womenLayout?.setOnClickListener {
            viewPager?.currentItem = 1
        }

        menTitle?.isSelected = true

        womenTitle?.isSelected = false

        menTitle?.setText(R.string.a_00013)
        womenTitle?.setText(R.string.a_00014)
    }

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
        // Only onPageSelected does anything here, and it fires for taps and swipes alike, so the
        // click handlers leave indicator updates to it.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateIndicator(position)
            }
        })
    }

    /**
     * Page 0 highlights the men tab and page 1 the women tab; any other position leaves the
     * current state unchanged.
     */
    private fun updateIndicator(position: Int) {
        when (position) {
            0 -> {
                // INVISIBLE keeps the hidden underline's layout space, so the tab row does not
                // shift when the selection switches.
                menIndicator?.visibility = View.VISIBLE
                womenIndicator?.visibility = View.INVISIBLE
                menTitle?.isSelected = true
                womenTitle?.isSelected = false
            }

            1 -> {
                menIndicator?.visibility = View.INVISIBLE
                womenIndicator?.visibility = View.VISIBLE
                menTitle?.isSelected = false
                womenTitle?.isSelected = true
            }

            else -> {
            }
        }
    }
}
