/*
 * A header view that inflates its layout and shows only the title of a NewBookEntity; every other
 * field of the entity is ignored.
 */
package com.daltedex.literaturemodule.book.store.newbook.view.more

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity

class NewBookMoreView(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {


    init {
        LayoutInflater.from(context).inflate(R.layout.new_book_more_view, this)
    }

    /**
     * Each call looks up the title TextView again and overwrites its text.
     */
    fun bindEntity(bean: NewBookEntity){
        findViewById<TextView>(R.id.title).apply {
            text = bean.title
        }
    }
}
