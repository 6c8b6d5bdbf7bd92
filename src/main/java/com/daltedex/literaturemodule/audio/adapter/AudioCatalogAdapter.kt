/*
 * Lists an audiobook's chapters, each bound to an AudioCatalogItem with a VIP flag. That flag is
 * read from the billing handler whenever the chapters are set. The adapter shares the caller's
 * list, so reversing or flagging chapters here also changes that list.
 */
package com.daltedex.literaturemodule.audio.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.catalog.AudioCatalogItem
import com.daltedex.literaturemodule.data.db.entity.Chapter
import java.util.ArrayList

class AudioCatalogAdapter : BaseQuickAdapter<Chapter, BaseViewHolder>(R.layout.item_audio_catalog) {
    private var isVip: Boolean = false
    private var chapters: MutableList<Chapter> = ArrayList()

    fun setChapters(data: MutableList<Chapter>) {
        this.chapters = data
        isVip = JLBillingDataHandler.getInstance().hasNoAdCardsRemain()
        setNewData(chapters)
    }

    /**
     * Reverses the shared list in place on every call, so two calls restore the original order.
     * The result is an index in the new order, or -1 when the list is empty or no chapter is
     * current.
     */
    fun findCurrentIndex(): Int {
        if (chapters.isEmpty()) {
            return -1
        }

        // Flip the catalog order, then locate the chapter being read
        chapters.reverse()

        var currentPosition = chapters.indexOfFirst { it.isCurRead }
        setNewData(chapters)
        return currentPosition
    }

    /**
     * Sets the read flag and unlock state on the matching chapter and clears the read flag on all
     * others. It returns that chapter's index, the last one if the id repeats, or -1 if the id is
     * absent, which leaves no chapter marked.
     */
    fun markCurrentChapter(chapterId: Long, isChapterUnlocked: Boolean): Int {
        var currentPosition = -1
        for (index in chapters.indices) {
            if (chapters[index].chapterId == chapterId) {
                chapters[index].isCurRead = true
                chapters[index].isUnlocked = isChapterUnlocked
                currentPosition = index
            } else {
                chapters[index].isCurRead = false
            }
        }

        notifyDataSetChanged()
        return currentPosition
    }

    override fun convert(helper: BaseViewHolder, item: Chapter?) {
        item?.let {
            (helper.getView(R.id.audioCatalog) as AudioCatalogItem?)?.apply {
                bindChapter(it, isVip)
            }
        }
    }
}
