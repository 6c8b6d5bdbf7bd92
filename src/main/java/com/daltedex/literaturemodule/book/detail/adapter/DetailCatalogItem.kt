/*
 * A single row of the chapter list, inflated from holder_book_catalog into this LinearLayout;
 * setChapter stores the chapter and shows its title.
 */
package com.daltedex.literaturemodule.book.detail.adapter

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Chapter

/**
 * Description: 本书目录Item
 */

class DetailCatalogItem(context: Context) : LinearLayout(context), View.OnClickListener {
    private var chapter: Chapter? = null
    private val titleView: TextView

    init {
        // Inflating with this view as the root attaches the layout as its children, which lets the
        // next line find the title view.
        View.inflate(context, R.layout.holder_book_catalog, this)
        titleView = findViewById(R.id.holder_book_catalog_title)
        setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // No-op; CatalogAdapter replaces this listener with its own.
    }

    fun setChapter(t: Chapter) {
        chapter = t
        titleView.text = t.title
    }
}
