/*
 * Decides what happens when a book detail page closes, acting only when fromBookId is
 * "EndRecommendExp", EzUtil is permanently enabled and ReadTraceManager has history; otherwise it
 * just calls back. If a ReaderActivity is still on the activity stack, it trims the read trace and
 * calls back at once. If no ReaderActivity is on the stack, it pops the latest traced book, opens
 * it in the reader and calls back after a short delay. The callback is the caller's way to finish
 * its own work once the trace has been handled.
 */
package com.daltedex.literaturemodule.commercial.util

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.literaturemodule.book.detail.BookDetailActivity
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity
import com.daltedex.literaturemodule.book.read.readerpage.ReadTraceManager
import com.daltedex.literaturemodule.global.ActivityLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EndRecommendExpUtil {

    companion object {

        fun onDetailFinish(fromBookId: String?, context: FragmentActivity, callback: () -> Unit) {
            if (fromBookId == "EndRecommendExp" && EzUtil.isPermanentlyEnabled() && ReadTraceManager.hasHistory()) {
                if (ActivityStack.getInstance().hasActivity(ReaderActivity::class.java)) {
                    // With at most one BookDetailActivity on the stack the whole trace is cleared;
                    // with more, only the latest entry is popped.
                    if (ActivityStack.getInstance().countActivities(BookDetailActivity::class.java) <= 1) {
                        ReadTraceManager.reset()
                    } else {
                        ReadTraceManager.popBook()
                    }
                    callback()
                } else {
                    val traceData = ReadTraceManager.popBook()
                    if (traceData != null) {
                        ActivityLauncher.startReader(
                            context, BookReadEntrance(
                                traceData.bookId,
                                ntuModel = traceData.ntuModel
                            )
                        )
                        // Runs on the main thread 200 ms after the reader is started, in the
                        // activity's lifecycle scope, so it is cancelled if the activity is
                        // destroyed first.
                        context.lifecycleScope.launch(Dispatchers.Main) {
                            delay(200)
                            callback()
                        }
                    } else {
                        // The trace has no book to return to, so the callback runs right away.
                        callback()
                    }
                }
            } else {
                callback()
            }
        }
    }

}
