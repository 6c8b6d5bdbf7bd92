/*
 * Inflates the staggered grid's title header once at construction; bindTitles then fills the hot
 * title and the "more" text, showing an empty string for either null argument.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.daltedex.literaturemodule.R
import kotlinx.android.synthetic.main.layout_may_like_store_v3_4_staggered_title.view.*

class BookStoreMayLikeViewForStaggeredGridTitle constructor(context: Context, attrs: AttributeSet?)
    : FrameLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.layout_may_like_store_v3_4_staggered_title, this)
    }

    fun bindTitles(hotTitle: String?, moreText: String?) {
        tv_title_hot.text = hotTitle ?: ""
        tv_more.text = moreText ?: ""
    }

}
