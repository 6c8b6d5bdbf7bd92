/*
 * Waits the given milliseconds, then calls initWrappers on the activity.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import kotlinx.coroutines.delay

/** 切换主题后的延迟任务 */
suspend fun ReaderActivity.settingChangeThemeDelayed1(
    delayMillis: Long,
) {
    delay(delayMillis)
    initWrappers()
}
