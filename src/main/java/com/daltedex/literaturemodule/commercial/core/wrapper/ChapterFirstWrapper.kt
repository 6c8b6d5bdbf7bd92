/*
 * Shows and hides the ChapterFirstView in the reader layout. show displays it only when shouldShow
 * holds and a reader book is loaded, and every call looks the view up by id.
 */
package com.daltedex.literaturemodule.commercial.core.wrapper

import android.view.View

import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.purchase.PurchaseChecker
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import com.daltedex.literaturemodule.commercial.view.ChapterFirstView
import com.daltedex.literaturemodule.data.db.entity.Book

class ChapterFirstWrapper(
    private val activity: BaseADReaderActivity,
    wrappers: MutableList<BaseCommercialWrapper>
) : BaseCommercialWrapper(activity, wrappers) {

    /**
     * True only when PurchaseChecker allows commercial content for this book and chapter,
     * chapterPos is above zero and the current page position is 0. For example, chapterPos 3 at
     * page position 0 passes if purchase allows it, while chapterPos 0 or a null curPage always
     * gives false.
     */
    fun shouldShow(): Boolean {
        return PurchaseChecker.canShowCommercial(
            activity.currentBookId.toInt(), activity.chapterIndex
        ) && activity.readFactory.let { it.chapterPos > 0 && it.curPage?.position == 0 }
    }

    fun show() {
        if (!shouldShow()) {
            return
        }
        val book = activity.readerBook
        // A null readerBook skips both calls without any other effect.
        if (book != null) {
            activity.findViewById<ChapterFirstView>(R.id.view_chapter_first).updateStyle()
            activity.findViewById<ChapterFirstView>(R.id.view_chapter_first)
                .show(book, activity.chapterIndex)
        }
    }

    fun dismiss() {
        activity.findViewById<ChapterFirstView>(R.id.view_chapter_first).dismiss()
    }

    fun isShowing(): Boolean {
        // Checks visibility alone, so INVISIBLE and GONE both count as not showing.
        return activity.findViewById<ChapterFirstView>(R.id.view_chapter_first).visibility == View.VISIBLE
    }
}
