/*
 * Binds the header row. It casts the wrapped value to BookListBean, which throws if any other
 * value arrives, then loads the cover image and sets the list name and description. The adapter
 * sends only BookListImg items here, and buildItems gives those items the bean as their value.
 */
package com.daltedex.literaturemodule.book.store.booklist

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.ImageLoaderUtils

class BookListTopViewHolder(itemView: View) : BaseViewHolder<DataWrapper>(itemView) {
    private var coverView: ImageView? = itemView.findViewById(R.id.holer_book_list_top_pic)
    private var nameView: TextView? = itemView.findViewById(R.id.holder_book_list_top_name)
    private var descView: TextView? = itemView.findViewById(R.id.holder_book_list_top_desc)

    override fun bind(t: DataWrapper) {
        super.bind(t)
        val bean = t.value as BookListBean
        bean.let {
            ImageLoaderUtils.loadImage(itemView.context, it.bookListCoverImg, coverView)
            nameView!!.text = it.bookListName
            descView!!.text = it.bookListDesc
        }
    }
}
