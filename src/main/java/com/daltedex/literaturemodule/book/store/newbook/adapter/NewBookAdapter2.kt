/*
 * Multi-type list adapter for the second new-book page that maps item types 1 to 6 to a layout and
 * a section view, each of which is bound with the whole NewBookEntity2. The span count given at
 * construction is the only state the adapter keeps, and only the best-recommend and new-in-library
 * sections receive it. Unlike NewBookAdapter, it does no batching or swapping of books, so each
 * row shows exactly what its entity holds.
 */
package com.daltedex.literaturemodule.book.store.newbook.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookBestRecommendView
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookMustReadView
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookNewDiscoveryView
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookNewInLibraryTabView
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookRecentPromotionView
import com.daltedex.literaturemodule.book.store.newbook.view.NewBookTopBannerView2

/**
 * 新书
 */
class NewBookAdapter2(private var spanCount: Int) : BaseNovelMultiItemQuickAdapter<NewBookEntity2, BaseViewHolder>(null) {

    // item types: 1 top banner, 2 best recommend, 3 must read, 4 recent promotion, 5 new discovery, 6 new in library
    init {
        // Each type id pairs with a branch in convert, and the view id looked up there must exist
        // in the layout registered here for the same type.
        addItemType(1, R.layout.layout_new_book_top_banner_item)
        addItemType(2, R.layout.layout_new_book_best_recommend_item)
        addItemType(3, R.layout.layout_new_book_must_read_item)
        addItemType(4, R.layout.layout_new_book_recent_promotion_item)
        addItemType(5, R.layout.layout_new_book_new_discovery_item)
        addItemType(6, R.layout.layout_new_book_new_in_library_item)
    }

    /**
     * Dispatches on the row's view type and hands the whole item to that section's view. A type
     * with no branch here is inflated but left unbound.
     */
    override fun convert(helper: BaseViewHolder, item: NewBookEntity2) {
        when (helper.itemViewType) {
            1 -> {
                helper.getView<NewBookTopBannerView2>(R.id.top_banner).bindData(item)
            }
            // This section also needs spanCount, likely to lay out its books in a grid; the other
            // sections do without it.
            2 -> {
                helper.getView<NewBookBestRecommendView>(R.id.best_recommend)
                        .bind(item, spanCount)
            }
            3 -> {
                helper.getView<NewBookMustReadView>(R.id.must_read).bind(item)
            }
            4 -> {
                helper.getView<NewBookRecentPromotionView>(R.id.recent_promotion).bindData(item)

            }
            5 -> {
                helper.getView<NewBookNewDiscoveryView>(R.id.new_discovery).bind(item)

            }
            6 -> {
                helper.getView<NewBookNewInLibraryTabView>(R.id.new_in_library).bindEntry(item, spanCount)
            }
        }
    }
}
