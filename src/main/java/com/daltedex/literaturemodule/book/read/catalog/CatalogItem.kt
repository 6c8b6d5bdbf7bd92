/*
 * Draws one catalog row. bind stores the chapter and listener and colors the title and lock icon
 * from the current ReaderSettings page style, and a tap on the row passes that chapter to the
 * listener.
 */
package com.daltedex.literaturemodule.book.read.catalog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.data.db.entity.Chapter

class CatalogItem(context: Context) : LinearLayout(context), View.OnClickListener {

    private var listener: ChapterClickListener? = null
    private var chapter: Chapter? = null
    private val titleView: TextView
    private val iconView: ImageView

    init {
        inflate(context, R.layout.holder_catalogue, this)
        titleView = findViewById(R.id.holder_catalogue_title)
        iconView = findViewById(R.id.holder_catalogue_icon)
        setOnClickListener(this)
    }

    fun bind(chapter: Chapter, vip: Boolean, listener: ChapterClickListener?) {
        this.chapter = chapter
        // Removes "\r\n" pairs from the title; a null title leaves the text null.
        titleView.text = chapter.title?.replace("\r\n", "")
        setBackgroundColor(ResUtils.getColor(R.color.transparent))
        val pageColor = ReaderSettings.getInstance().pageStyle.pageColor
        val color = ResUtils.getColor(pageColor.colorexp)
        // The chapter being read gets the accent color; other titles use the plain color, which
        // also tints the icon.
        val colorId = if (chapter.isCurRead) pageColor.colorexpAccent else pageColor.colorexp
        titleView.setTextColor(ResUtils.getColor(colorId))
        iconView.setColorFilter(color)
        // The lock shows only for a chapter that is not unlocked while the user is not vip.
        // INVISIBLE keeps the icon's space, so rows keep the same layout.
        iconView.visibility = if (!chapter.isUnlocked && !vip) View.VISIBLE else View.INVISIBLE
        this.listener = listener
    }

    /**
     * bind must have run first, since chapter is read with !!.
     */
    override fun onClick(v: View) {
        listener?.onChapterClick(chapter!!)
    }

}
