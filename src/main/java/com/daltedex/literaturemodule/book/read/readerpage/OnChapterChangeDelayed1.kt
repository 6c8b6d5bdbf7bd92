/*
 * Suspends for the given delay, then either shows the popup or schedules its dismissal.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 章节变化后的延迟任务: 弹窗已显示则延迟关闭，否则显示 */
suspend fun ReaderActivity.onChapterChangeDelayed1(
    delayMillis: Long,
) {
    delay(delayMillis)
    if (popup.isShowing()) {
        // The dismissal runs in its own coroutine, so this function returns without waiting the
        // extra 250 ms.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(250)
            popup.dismiss()
        }
    } else {
        popup.show()
    }
}
