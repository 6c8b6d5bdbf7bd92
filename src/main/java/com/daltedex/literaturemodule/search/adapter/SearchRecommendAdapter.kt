/*
 * Binds recommended books into SearchRecBookView rows. Each row gets a background color and a
 * 1-based rank, both taken from its adapter position. keyword is read when a row is bound, so rows
 * bound before it changes keep the older text.
 */
package com.daltedex.literaturemodule.search.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.search.bean.SearchBookBean
import com.daltedex.literaturemodule.search.view.SearchRecBookView

class SearchRecommendAdapter : BaseQuickAdapter<SearchBookBean, BaseViewHolder>(R.layout.item_search_flow_result) {

    var keyword = ""

    override fun convert(helper: BaseViewHolder, item: SearchBookBean?) {
        // A row whose bean or book is null gets no bind call and keeps its plain layout.
        val book = item?.book ?: return

        val rv = helper.getView<SearchRecBookView>(R.id.searchRecBook)

        val position = helper.bindingAdapterPosition

        // The rank is position + 1, so the first row shows 1.
        rv.bind(book, pickColor(position), keyword, position + 1)
    }

    private fun pickColor(position: Int): Int {
        // Colors cycle every eight rows: position 10 gives 10 % 8 = 2 and the third entry. The
        // else branch catches negative positions, since -1 % 8 is -1 in Kotlin.
        val strColor = when (position % 8) {
            0 -> {
                "#99081144"
            }
            1 -> {
                "#99003A25"
            }
            2 -> {
                "#9950113B"
            }
            3 -> {
                "#993C3B3B"
            }
            4 -> {
                "#995A2F1A"
            }
            5 -> {
                "#99203F55"
            }
            6 -> {
                "#99380E57"
            }
            7 -> {
                "#994E4A1F"
            }
            else -> "#99081144"
        }
        return Color.parseColor(strColor)
    }
}
