/*
 * After the given delay, calls onWrappersReady only if the activity is alive, the wrappers are
 * ready and the book-state check passes.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import kotlinx.coroutines.delay

/** 章节变化后的延迟任务 */
suspend fun ReaderActivity.onChapterChangeDelayed2(
    delayMillis: Long,
) {
    delay(delayMillis)
    if (isDestroyed) return
    val book = getCurrentBook()

    // 已有阅读章节且入口未要求打开菜单时不处理
    if (book?.readChapterName != null &&
        getBookReadEntrance()?.openMenu != true
    ) return
    val isWrapperReady = isWrappersReady()
    if (isWrapperReady) onWrappersReady()
}
