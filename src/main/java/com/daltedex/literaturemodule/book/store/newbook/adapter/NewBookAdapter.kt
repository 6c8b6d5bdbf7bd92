/*
 * Multi-type list adapter for the new-book store page that binds each entity to a custom view
 * chosen by item type. Data must be loaded through bindEntities, which finds the first type-2
 * recommend entity, splits its books into a first batch of five and the rest, and shows only the
 * first batch. When the recommend view reports a change, a listener swaps that entity's books
 * between the two batches and refreshes the row. The batches and the swap counter live in the
 * adapter, and each bindEntities call resets them.
 */
package com.daltedex.literaturemodule.book.store.newbook.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookRecommendView
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookTopView
import com.daltedex.literaturemodule.book.store.newbook.view.more.NewBookMoreBookView
import com.daltedex.literaturemodule.book.store.newbook.view.more.NewBookMoreView
import com.daltedex.literaturemodule.book.store.newbook.view.sort.NewBookSortView
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book

class NewBookAdapter : BaseNovelMultiItemQuickAdapter<NewBookEntity, BaseViewHolder>(null) {

    private var topBooks: List<Book>? = null
    private var moreBooks: List<Book>? = null
    /**
     * Counts change requests since the last bind: even values show the first five books and odd
     * values show the rest, so the first change switches to the rest.
     */
    private var recommendIndex = 0
    private var entities: List<NewBookEntity>? = null
    private var recommendEntity: NewBookEntity? = null
    private var recommendListener = object : NewBookRecommendView.OnChangeListener {
        // If the batch to show is null, for example the rest when there are five books or fewer,
        // the counter still advances but the row is left as it is.
        override fun onChange(position: Int) {
            recommendIndex++
            val target = if (recommendIndex % 2 == 0) topBooks else moreBooks
            if (target != null){
                recommendEntity?.books = target
                notifyItemChanged(position)
            }
        }
    }

    // item types: 1 top, 2 recommend, 3 sort, 4 more, 41 single book of "more"
    init {
        addItemType(1, R.layout.frag_store_new_book_top_item)
        addItemType(2, R.layout.frag_store_new_book_recommend_item)
        addItemType(3, R.layout.frag_store_new_book_sort_item)
        addItemType(4, R.layout.frag_store_new_book_more_item)
        addItemType(41, R.layout.frag_store_new_book_more_book_item)
    }

    fun bindEntities(result: List<NewBookEntity>) {
        entities = result
        topBooks = null
        moreBooks = null
        recommendIndex = 0
        // Only the first type-2 entity is split into batches; any later type-2 entities are bound
        // with their full book lists.
        recommendEntity = entities?.find { it.type == 2 }
        // the recommend section shows 5 books at a time and swaps to the rest on change
        recommendEntity?.let { entity ->
            entity.books?.let { books ->
                topBooks = books.take(5)
                // takeLast(size - 5) gives the books after the first five. For example, 12 books
                // give 5 on top and the last 7 as the second batch, while exactly 5 books leave
                // the second batch null.
                if (books.size - 5 > 0) {
                    moreBooks = books.takeLast(books.size - 5)
                }
            }
        }
        // Replaces the entity's own list with the first batch, so the full list stays only in the
        // two batch fields. A null books list stays null.
        recommendEntity?.books = topBooks
        setNewData(entities)
    }

    override fun convert(helper: BaseViewHolder, item: NewBookEntity) {
        when (helper.itemViewType) {
            1 -> {
                helper.getView<NewBookTopView>(R.id.topView).bindData(item)
            }
            2 -> {
                // Builds a new BookCityEntity on each bind, copying type, books, ntu and title
                // from the item. The row's adapter position is passed in so that onChange can
                // refresh this row.
                helper.getView<NewBookRecommendView>(R.id.store_recommend_view).bind(BookCityEntity().apply {
                    this.type = item.type
                    this.books = item.books
                    this.ntu = item.ntu
                    this.title = item.title
                }, helper.adapterPosition, -1,  recommendListener)
            }
            3 -> {
                helper.getView<NewBookSortView>(R.id.sortView).bindEntity(item)
            }
            4 -> {
                helper.getView<NewBookMoreView>(R.id.moreView).bindEntity(item)

            }
            // Type 41 rows hold a single book, and a row whose book is null is not bound.
            41 -> {
                item.book?.let {
                    helper.getView<NewBookMoreBookView>(R.id.moreViewBook).bindBook(it)
                }
            }
        }
    }

    override fun convertPayloads(helper: BaseViewHolder, item: NewBookEntity, payloads: MutableList<Any>) {
        super.convertPayloads(helper, item, payloads)
    }
}
