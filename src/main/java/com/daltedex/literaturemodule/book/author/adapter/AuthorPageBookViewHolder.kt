/*
 * Looks up the row's views once, when the row is created, so the adapter can bind them without
 * repeated lookups. Every field is nullable, and the adapter reaches each one through safe calls,
 * so a view missing from the layout is skipped.
 */
package com.daltedex.literaturemodule.book.author.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.BookLabelView

class AuthorPageBookViewHolder(view: View) : BaseViewHolder(view) {
    val cover: BookCoverView? = view.findViewById(R.id.bookCover)
    val title: TextView? = view.findViewById(R.id.bookTitle)
    val subTitle: TextView? = view.findViewById(R.id.bookSubTitle)
    val tag1View: BookLabelView? = view.findViewById(R.id.bookTag1)
    val tag2View: BookLabelView? = view.findViewById(R.id.bookTag2)
    val likeView: ImageView? = view.findViewById(R.id.bookLike)
}
