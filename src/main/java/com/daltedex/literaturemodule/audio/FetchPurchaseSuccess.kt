/*
 * Applies a fetched purchase-and-cost pair to AudioManager.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo

internal object FetchPurchaseSuccess : Function1<Pair<BookPurchaseInfo, BookCostInfo?>?, Unit> {
    override fun invoke(p: Pair<BookPurchaseInfo, BookCostInfo?>?) {
        // The cost is set as pending and saved before purchase info is applied; a null pair or
        // null cost skips this step.
        p?.second?.also {
            AudioManager.setPendingCostInfo(it)
            AudioManager.saveCostInfo()
        }
        p?.first?.also {
            AudioManager.applyPurchaseInfoFor(it)
        }
    }
}
