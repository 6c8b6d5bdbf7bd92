/*
 * Measures the pager's height at construction and derives a per-item height from pageCount. It
 * also keeps a per-page record map, which recordExposureList clears.
 */
package com.daltedex.literaturemodule.record

import android.util.SparseArray
import androidx.viewpager.widget.ViewPager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

class ViewPagerBookRecordHelper(private val viewPager: ViewPager, private val pageCount: Int, bookList: List<Book>) : ExposureRecorder {

    private var pageHeight: Int = 0
    private var viewHeight: Int = 0
    private var itemHeight: Int = 0
    private val recordedPages = SparseArray<List<Long>>()

    init {
        measurePage()
    }

    private fun measurePage() {
        pageHeight = viewPager.height
        val pageTop = viewPager.top
        viewHeight = pageHeight
        // This is integer division, so height 500 and pageCount 3 give 166; a pageCount of 0
        // throws.
        itemHeight =  viewHeight / pageCount
    }

    override fun recordExposureList(list: List<NtuModelBean>?) {
        recordedPages.clear()
    }

    fun onBooksChanged(bList: List<Book>) {
    }

    override fun recordExposure(position: Int, location: VisibleLocation) {

    }

}
