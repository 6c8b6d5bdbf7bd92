/*
 * Shows a list of books as trailer views, passing each one the source label given at construction;
 * null items are skipped.
 */
package com.daltedex.literaturemodule.audio.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.view.AudioTrailerView
import com.daltedex.literaturemodule.data.db.entity.Book

class AudioTrailerAdapter(private val source: String) : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_audio_trailer) {
    override fun convert(helper: BaseViewHolder, item: Book?) {
        item?.let {
            (helper.getView(R.id.audioTrailer) as AudioTrailerView?)?.apply {
                bind(it, source)
            }
        }
    }

}
