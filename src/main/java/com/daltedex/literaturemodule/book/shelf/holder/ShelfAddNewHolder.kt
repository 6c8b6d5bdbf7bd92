/*
 * A shelf list item that, on any tap, calls ActivityLauncher.openHomeTabSlide(1) and reports a
 * click_add_book event under path_shelf.
 */
package com.daltedex.literaturemodule.book.shelf.holder

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.global.ActivityLauncher

class ShelfAddNewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener {

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        ActivityLauncher.openHomeTabSlide(1)
        EventReporter.reportValue("path_shelf", "key_shelf", "click_add_book")
    }
}
