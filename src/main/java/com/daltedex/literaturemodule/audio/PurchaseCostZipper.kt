/*
 * Pairs purchase info with cost info as an RxJava zip function, with purchase first and cost
 * second.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo
import io.reactivex.functions.BiFunction

internal object PurchaseCostZipper : BiFunction<BookPurchaseInfo, BookCostInfo, Pair<BookPurchaseInfo, BookCostInfo>> {
    override fun apply(t1: BookPurchaseInfo, t2: BookCostInfo): Pair<BookPurchaseInfo, BookCostInfo> {
        return Pair(t1, t2)
    }
}
