/*
 * Applies a successful welfare-center fetch by clearing the in-flight flag, storing the center's
 * modules and the new-book list in WelfareManager, and calling a series of WelfareManager task
 * getters. It then reports true to the handler's callback and to the listeners, while
 * FetchWelfareCenterOnError reports false on the same two paths.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import kotlin.Pair

class FetchWelfareCenterOnSuccess (private val subscriber: FetchWelfareCenterSubscriber):
        (Pair<WelfareCenterResult, WelfareBookResult>) -> Unit{
    private val handler = subscriber.handler
    override fun invoke(pair: Pair<WelfareCenterResult, WelfareBookResult>) {
        // The fetch is over: a later fetchWelfareCenter may start another.
        WelfareManager.isFetchingWelfareCenter = false
        CouponDelegate.resetReBuyTimer()
        WelfareManager.lastAccountId = AppStateCache.getRefreshDayDate()
        WelfareManager.setModuleList(pair.first.acts)
        // These books already carry NTU models, because FetchedBooksNtuAssigner runs earlier in
        // the chain in doOnNext.
        WelfareManager.books = pair.second.books
        WelfareManager.getLoginTask()
        WelfareManager.getGroup1Module()

        WelfareManager.getGamesVideoTask()
        WelfareManager.getContinueReadingTask()
        WelfareManager.getTtsAudioDetail()
        WelfareManager.getContinueReadingDetail()
        WelfareManager.getBrowseYmlDetail()
        WelfareManager.hasLoaded
        WelfareManager.getRebuyCouponTask()
        WelfareManager.welfareCount
        // The flag is set true here and false on the error path, so it reflects the most recent
        // fetch's outcome.
        WelfareManager.needRefreshNewBook = true
        handler.successCallback?.invoke(true)
        WelfareManager.notifyListeners(true)
    }
}
