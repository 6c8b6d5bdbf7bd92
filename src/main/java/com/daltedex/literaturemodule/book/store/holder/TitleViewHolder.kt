/*
 * Row holder whose root view must itself be a TextView; showText casts itemView and throws for any
 * other view type.
 */
package com.daltedex.literaturemodule.book.store.holder

import android.view.View
import android.widget.TextView

import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.MultiItemData

class TitleViewHolder(itemView: View): BaseViewHolder<MultiItemData>(itemView) {

    fun showText(text: String) {
        (itemView as TextView).text = text
    }
}
