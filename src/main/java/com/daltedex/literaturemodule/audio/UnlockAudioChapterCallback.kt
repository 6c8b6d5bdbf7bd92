/*
 * Handles the result of buying an audio chapter. On a non-null result it updates the coin balance
 * and unlocks the audio, and it also unlocks the text chapter when totalCost exceeds audioCost. It
 * then runs the welfare hooks, passes the coins returned to the audio view, toggles playback and
 * reports the purchase. On a null result it shows a failure toast, refreshes the view with both
 * costs and stops playback. In both branches isUnlockInProgress is cleared last.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.jlpurchase.model.PurchaseUserBalance
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate

class UnlockAudioChapterCallback(
        private val totalCost: Int,
        private val audioCost: Int,
        private val bookId: Long,
        private val chapterId: Int,
        private val isAuto: Boolean
) : (PurchaseUserBalance?) -> Unit {

    override fun invoke(result: PurchaseUserBalance?) {
        if (result != null) {
            // 余额返回null时处理为客户端计算的值
            val balance = result.balance?:run{
                // Example: a local balance of 100 and a totalCost of 30 give 70.
                BookCoinDelegate.getBalance() - totalCost
            }
            AudioManager.secondaryPurchaseFlag = BookCoinDelegate.isUnlocked()
            BookCoinDelegate.updateBalance(balance, 2)
            // True only when the price covers more than the audio. For example, a totalCost of 30
            // with an audioCost of 20 also unlocks the text chapter and runs the challenge and
            // festival hooks, while equal costs unlock the audio only.
            val userLingLa = totalCost > audioCost
            if (userLingLa) {
                UnlockManager.instance.unlockChapter(bookId.toInt(), chapterId)
                ReadingChallengeDelegate.instance.onReadingProgress(true)
                UnlockChallengeDelegate.instance.tryIncrementUnlock(userPay = true)
                ActFestivalDelegate.instance.advanceBigCoinsChapter()
            }

            UnlockManager.instance.unlockAudio(bookId.toInt(), chapterId)
            // The same backCoins value goes to the view and to the "coinsback" event field.
            val backCoins = result.totalBackCoins
            AudioManager.getAudioView()?.onPageChanged(backCoins)
            ReadingBountyDelegate.showReward(result.readingBountyReward, userLingLa)
            AudioManager.togglePlayPause()

            EventReporter.reportPath("reader_purchase_chapter_unlock",
                    mapOf("source" to "listen",
                            "bookid" to bookId,
                            "chapterid" to chapterId,
                            "status" to isAuto,
                            "balance" to balance,
                            "consume" to totalCost,
                            "aConsume" to audioCost,
                            "coinsback" to backCoins))

        } else {
            // 购买返回失败 也需要更新view
            ToastUtils.show(ResUtils.getString(R.string.joy_coin_007))
            // The failed purchase clears pendingPurchaseFlag and stops playback, passing false as
            // the first argument.
            AudioManager.getAudioView()?.onChapterSwitched(totalCost, audioCost)
            AudioManager.pendingPurchaseFlag = false
            AudioManager.stopPlayback(false, isOtherPlayer = false)
        }
        // Runs after either branch, so the flag is reset whether or not the purchase succeeded.
        AudioManager.isUnlockInProgress = false
    }
}
