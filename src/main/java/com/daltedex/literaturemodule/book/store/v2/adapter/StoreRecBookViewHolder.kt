/*
 * Looks up the row views of StoreRecBookAdapter once, when the holder is created, so binding reads
 * fields instead of searching the view tree each time. findViewById gives null for an id missing
 * from the inflated layout, which is why the adapter reaches these fields through safe calls.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.view.BookCoverView

class StoreRecBookViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val coverView = itemView.findViewById<BookCoverView>(R.id.bookCoverView)
    val rankBg = itemView.findViewById<FrameLayout>(R.id.fl_rank_bg)
    val rankView = itemView.findViewById<TextView>(R.id.tv_book_rank)
    val nameView = itemView.findViewById<TextView>(R.id.tv_book_name)
    val ratingView = itemView.findViewById<TextView>(R.id.tv_book_rating)
    val groupView = itemView.findViewById<FrameLayout>(R.id.book_group)
}
