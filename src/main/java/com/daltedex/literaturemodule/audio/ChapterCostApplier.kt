/*
 * Writes per-chapter unlock costs from a BookCostInfo into the chapter list, then saves the list.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.data.db.entity.Chapter
import io.reactivex.functions.Function

internal class ChapterCostApplier(private val chapterList: MutableList<Chapter>) : Function<BookCostInfo, Unit> {

    override fun apply(t: BookCostInfo) {

        // Last valid index, so an empty list gives -1 and the loop never runs.
        val listSize = chapterList.lastIndex

        // The scan for each cost resumes after the chapter checked last.
        var index = 0
        t.chapters?.forEach { chapterCost ->
            while (index <= listSize) {
                // Costs must follow list order. For chapters 1,2,3 with costs for 2 then 1,
                // chapter 2 matches at index 1, and the scan for 1 starts at index 2 and runs off
                // the end, so chapter 1 stays unset. A null cost chapterId never matches.
                if (chapterList[index].chapterId.toInt() == chapterCost.chapterId?.toInt()) {
                    chapterList[index].apply {
                        unlockCost = chapterCost.cost ?: 0
                    }
                    index++
                    break
                }
                index++
            }
        }

        BookRepository.getInstance().saveChapters(chapterList)
    }
}
