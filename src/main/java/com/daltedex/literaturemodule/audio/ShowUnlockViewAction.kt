/*
 * Calls the audio view's onPlayStarted only in two specific billing purchase stages.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate

internal class ShowUnlockViewAction(
    private val bookId: Long,
    private val chapterId: Int,
    private val cost: Int
) : Function0<Unit> {
    override fun invoke() {
        val purchaseStage = JLBillingDataHandler.getInstance().purchaseStage

        // Any other stage does nothing. Otherwise, the current purchased state is stored as a
        // pending flag before the view receives the stage, book, chapter and cost.
        if (purchaseStage == "first_discount2" ||
                purchaseStage == "first_discount3"
        ) {
            AudioManager.setPendingPurchaseFlag(BookCoinDelegate.isPurchased())
            AudioManager.getAudioView()?.onPlayStarted(purchaseStage, bookId, chapterId, cost)
        }
    }
}
