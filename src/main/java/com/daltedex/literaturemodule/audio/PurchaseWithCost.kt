/*
 * Turns purchase info into a stream of the purchase paired with an optional cost for bookId.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.audio.net.AudioApi
import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class PurchaseWithCost(private val bookId: Long) :
        Function<BookPurchaseInfo, ObservableSource<out Pair<BookPurchaseInfo, BookCostInfo?>>> {

    override fun apply(t: BookPurchaseInfo): ObservableSource<out Pair<BookPurchaseInfo, BookCostInfo?>> {

        val purchaseObservable = Observable.just(t)
        // Only the chapter_item mode fetches coin costs to zip with the purchase; every other mode
        // returns early with a null cost.
        val costObservable = if (t.unlockMode == "chapter_item") {
            AudioApi.fetchCoinCost(bookId)
        } else {
            // Observable.just rejects null items, so the purchase is emitted without a cost.
            return Observable.just(Pair(t, null))
        }
        // Zip stops once the single purchase item is used, so at most one pair is emitted.
        return Observable.zip(purchaseObservable, costObservable, PurchaseCostZipper)
    }
}
