/*
 * Wires a purchase-and-cost observer to shared handlers: success stores any cost info and applies
 * the purchase info, while errors are dropped.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.library.result.CallbackObserver
import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo

internal object FetchPurchaseCallback : Function1<CallbackObserver<Pair<BookPurchaseInfo, BookCostInfo?>>, Unit> {
    override fun invoke(p: CallbackObserver<Pair<BookPurchaseInfo, BookCostInfo?>>) {
        p.onSuccess(FetchPurchaseSuccess)
        p.onError(FetchPurchaseError)
    }
}
