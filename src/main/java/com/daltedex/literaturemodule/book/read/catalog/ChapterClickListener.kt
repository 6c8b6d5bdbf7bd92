package com.daltedex.literaturemodule.book.read.catalog

import com.daltedex.literaturemodule.data.db.entity.Chapter

/** Told which chapter of the catalog was tapped. */
interface ChapterClickListener {
    fun onChapterClick(chapter: Chapter)
}
