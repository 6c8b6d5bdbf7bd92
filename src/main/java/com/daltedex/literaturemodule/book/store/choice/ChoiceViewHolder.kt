/*
 * Shows one hand-picked book list as a cover image and a title, and opens its target when the row
 * is tapped. The click listener is set once in init but reads bean at click time, so it acts on
 * the item most recently passed to bindData.
 */
package com.daltedex.literaturemodule.book.store.choice

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.daltedex.library.utils.StringUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.banner.BannerWebEntrance
import com.daltedex.literaturemodule.book.store.booklist.BookListEntrance
import com.daltedex.literaturemodule.data.net.module.choice.HandpickInfoBean
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.DataWrapperKind
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.ImageLoaderUtils

class ChoiceViewHolder(itemView: View): BaseViewHolder<DataWrapper>(itemView) {
    private var title: TextView? = null
    private var cover: ImageView? = null
    var bean: HandpickInfoBean ? = null
        private set
    init {
        title = itemView.findViewById(R.id.title)
        cover = itemView.findViewById(R.id.image)
        // A jumpType of 2 with a non-blank h5Url opens a web page. Every other case opens the book
        // list by bookListId, and that includes jumpType 2 with an empty URL. The id is passed
        // both as given and converted to Long.
        itemView.setOnClickListener {
            val url = bean?.h5Url
            when {
                bean?.jumpType == 2 && !url.isNullOrBlank() -> // h5 page
                    ActivityLauncher.startBannerWeb(it.context, BannerWebEntrance(url))
                else ->  ActivityLauncher.startBookList(it.context, BookListEntrance(bean?.bookListId!!, bean?.bookListId!!.toLong()))
            }
        }
    }
    override fun bindData(data: DataWrapper) {
        // A wrapper of any other kind leaves bean and the views as they were.
        if (data.kind != DataWrapperKind.Choice) return
        bean = data.value as HandpickInfoBean
        val imgUrl = bean?.bookListCoverImg
        // With an empty cover URL the image view is cleared.
        if(!TextUtils.isEmpty(imgUrl))
            ImageLoaderUtils.loadImage(itemView.context, imgUrl!!, cover)
        else
            cover?.setImageDrawable(null)
        // An empty name clears the title text.
        if (StringUtil.isEmpty(bean?.bookListName)) {
            // Clearing the title before returning keeps a recycled row from showing the previous
            // item's name.
            title?.text = ""
            return
        }
        title?.text = bean?.bookListName
    }
}
