/*
 * Declares a Book view holder that adds nothing to BaseViewHolder's behaviour.
 */
package com.daltedex.literaturemodule.book.holder

import android.view.View
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.BaseViewHolder

class BookBaseHolder(itemView: View) : BaseViewHolder<Book>(itemView) {
}
