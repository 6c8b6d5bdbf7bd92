/*
 * Turns a mixed list of BookCityEntity rows into search-result cells, choosing a layout and a
 * custom view by each entity's item type. Callers pass a page through setSearchData, which stores
 * the query context in fields and then replaces the list. convert reads those fields for every row
 * it binds, so the context has to be set together with the data, not after it.
 */
package com.daltedex.literaturemodule.search.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.search.view.SearchBookView
import com.daltedex.literaturemodule.search.view.SearchEmptyView
import com.daltedex.literaturemodule.search.view.SearchPredictView
import com.daltedex.literaturemodule.search.view.SearchTagRecView

class SearchResultAdapter : BaseNovelMultiItemQuickAdapter<BookCityEntity, BaseViewHolder>(null) {

    /**
     * Each item type number maps to its own layout. convert uses the same numbers to find the view
     * inside that layout, so the two must stay in step.
     */
    init {
        addItemType(0, R.layout.frag_search_result_item_type0)
        addItemType(1, R.layout.frag_search_result_item_type1)
        addItemType(2, R.layout.frag_search_result_item_type2)
        addItemType(3, R.layout.frag_search_result_item_type3)
        addItemType(4, R.layout.frag_search_result_item_type4)
        addItemType(5, R.layout.frag_search_result_item_type5)
        addItemType(6, R.layout.frag_search_result_item_type6)
        addItemType(7, R.layout.frag_search_result_item_type7)
    }

    /**
     * This query context is shared by every row and read at bind time. Rows rebound after a later
     * setSearchData call show the newer values.
     */
    private var source = ""
    private var keyword = ""
    private var ntu: String? = null
    private var totalCount = 0
    private var pageIndex = 0

    fun setSearchData(source: String, keyword: String, ntu: String?, totalCount: Int, pageIndex: Int, data: List<BookCityEntity>) {
        this.source = source
        this.keyword = keyword
        this.ntu = ntu
        this.totalCount = totalCount
        this.pageIndex = pageIndex
        setNewData(data)
    }

    /**
     * Updates only source and keyword. ntu, totalCount and pageIndex keep what the last full call
     * stored, or their initial null and 0.
     */
    fun setSearchData(source: String, keyword: String, data: List<BookCityEntity>) {
        this.source = source
        this.keyword = keyword
        setNewData(data)
    }

    override fun convert(helper: BaseViewHolder, entity: BookCityEntity?) {
        entity?.run {
            // Types 5 and 7 have no branch here, so their cells show only what their layouts hold.
            when (helper.itemViewType) {
                0 -> {
                    val searchTagRecView = helper.getView<SearchTagRecView>(R.id.search_result_item_type0)
                    searchTagRecView.bindTag(source, keyword, ntu, entity)
                }
                1 -> {
                    // A totalCount of 5 formats joy_search_011 with 5. A count of 1 or 0 formats
                    // joy_search_012 with a fixed 1.
                    helper.getView<TextView>(R.id.search_result_item_type1).text = if (totalCount > 1) {
                        ResUtils.formatString(R.string.joy_search_011, totalCount)
                    } else {
                        ResUtils.formatString(R.string.joy_search_012, 1)
                    }
                }
                // Types 2 and 3 share SearchBookView and the same arguments, and differ only by
                // layout and view id.
                2 -> {
                    helper.getView<SearchBookView>(R.id.search_result_item_type2).bind(source, keyword, ntu, pageIndex, entity)
                }
                3 -> {
                    helper.getView<SearchBookView>(R.id.search_result_item_type3).bind(source, keyword, ntu, pageIndex, entity)
                }
                4 -> {
                    helper.getView<SearchPredictView>(R.id.search_result_item_type4).bind(source, keyword, entity)
                }
                6 -> {
                    helper.getView<SearchEmptyView>(R.id.search_result_item_type6).bind(source, keyword)
                }
            }
        }
    }

    companion object {
    }
}
