/*
 * After a continue-reading task succeeds, marks the book in the cached continue-task state and
 * saves it, flags today's half sign reward as finished when one was paid, then shows the toast and
 * continues with true.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate

class CheckContinueReadingSuccessHandler(private val bookId: Long, private val toastCallback: (Int, Int, Int) -> Unit,
                                         private val toastType: Int, private val continueCallback: (Boolean) -> Unit): (WelfareDoTaskResult) -> Unit {

    override fun invoke(result: WelfareDoTaskResult) {
        AppStateCache.getWelfareContinueTask().reading.put(bookId, -1)
        // The save must follow the put, or the -1 entry for this book stays only in memory.
        AppStateCache.saveWelfareContinueTask()
        if (result.signHalfRewardNum > 0) {
            WelfareRewardDelegate.getSignV2Info()?.group2TodayHalfFinished = true
        }
        toastCallback.invoke(toastType, result.rewardNum, result.signHalfRewardNum)
        continueCallback.invoke(true)
    }
}
