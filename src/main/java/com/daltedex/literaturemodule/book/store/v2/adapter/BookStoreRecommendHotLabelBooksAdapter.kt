/*
 * Binds each book in a hot-label list to a row showing its cover, title and rating, where the
 * rating is formatted into the book_score string resource with String.format.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.view.BookCoverView

class BookStoreRecommendHotLabelBooksAdapter:BaseQuickAdapter<Book,BaseViewHolder>(R.layout.layout_book_store_recommend_hot_label_book_item) {


    override fun convert(helper: BaseViewHolder, item: Book?) {
        if (item != null) {
            helper.getView<BookCoverView>(R.id.bv_book_cover).loadCover(item.bookCoverImage)
            helper.setText(R.id.tv_book_name,item.bookTitle)
            helper.setText(R.id.tv_popularity,String.format(ResUtils.getString2(R.string.book_score),item.rating))
            // The right-hand label is shown only when isExclusive equals 1; any other value hides
            // it, which also clears it on a recycled row.
            if (item.isExclusive == 1){
                helper.setVisible(R.id.tv_right_label,true)
            }else{
                helper.setVisible(R.id.tv_right_label,false)
            }
        }
    }
}
