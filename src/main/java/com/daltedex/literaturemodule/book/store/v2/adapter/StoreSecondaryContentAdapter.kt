/*
 * Renders secondary store content as four view types: 6 is a rank block, 16 is a finished-books
 * recommendation block, 10 is a section title and 11 is a single book row. The two block views
 * receive the holder, the entity, the column count, the kind and a flag that marks the last item
 * in the data.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreRecommendEightView
import com.daltedex.literaturemodule.book.store.v2.view.FinishBookViewNew
import com.daltedex.literaturemodule.book.store.v2.view.StoreSecondaryRankView

class StoreSecondaryContentAdapter(list: MutableList<StoreSecondaryEntity>, fm: FragmentManager, private val columnCount: Int, private var mKind: String)
    : BaseNovelMultiItemQuickAdapter<StoreSecondaryEntity, BaseViewHolder>(list) {

    init {
        // The type numbers registered here must match the cases handled in convert, because any
        // other type is left unbound.
        addItemType(6, R.layout.frag_store_item_type22)
        addItemType(16, R.layout.frag_store_finish_eight)
        addItemType(10, R.layout.layout_recommend_store_more_title)
        addItemType(11, R.layout.layout_recommend_store_book_item)
    }


    override fun convert(helper: BaseViewHolder, item: StoreSecondaryEntity) {
        when (helper.itemViewType) {
            6 -> {
                val secondaryRankViewNew = helper.getView<StoreSecondaryRankView>(R.id.store_secondary_rank_view_new)
                // The last-item flag is true only at the final position, so with 5 items only
                // position 4 passes true.
                secondaryRankViewNew.bind(helper, item, columnCount, mKind, helper.adapterPosition == mData.size - 1)
            }
            16 -> {
                val recommendEightView = helper.getView<BookStoreRecommendEightView>(R.id.store_recommend_view)
                recommendEightView.bind(helper, item, columnCount, mKind, helper.adapterPosition == mData.size - 1)
            }
            10 -> {
                val tvTitle = helper.getView<TextView>(R.id.tv_item_title)
                tvTitle.text = item.title.toString()
            }
            11 -> {
                // A type 11 entity without a book skips binding entirely.
                item.book?.let {
                    val finishBookViewNew = helper.getView<FinishBookViewNew>(R.id.book_item)
                    finishBookViewNew.bindBook(it)
                }
            }
        }
    }

}
