/*
 * Holds one estimated page of a chapter, as produced by ChapterPaginator.
 */
package com.daltedex.literaturemodule.audio.utils

data class AudioPageData(
    val chapterId: Long = 0,
    val chapterWords: Int = 0,
    val position: Int = 0,
    val words: Int = 0,
    val percent: Float = 0f
)
