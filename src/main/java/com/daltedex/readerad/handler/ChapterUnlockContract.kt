package com.daltedex.readerad.handler

import ads.reader.core.config.AdConfig
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.daltedex.jlpurchase.http.PurchaseRequester
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.readerad.ui.AdBaseView
import com.daltedex.readerad.ui.ChapterUnlockView
import reader.page.core.theme.ReaderTheme

/**
 * The chapter-unlock block at the foot of a locked page ("Unlock" view). Its button unlocks the
 * chapter on screen: free when an unlock ticket covers the book or VIP is active, else for the
 * chapter's price in coins when the balance holds it (the server spends them); with too few coins
 * nothing is unlocked and the coin store opens instead. The listener (the reader) records a
 * granted unlock (UnlockManager) and lays the chapter out again.
 */
class ChapterUnlockContract(adType: Int, context: Context, width: Int, theme: ReaderTheme?,
                            private val listener: OnUnlockListener?) :
        BaseAdContract("Unlock", adType, context, width, 0, theme) {

    /** How a chapter gets unlocked, or [REFUSED] when nothing pays for it. */
    enum class UnlockWay { TICKET, VIP, COIN, REFUSED }

    interface OnUnlockListener {
        fun onUnlockStarted(type: String) {}

        /** [amount]: coins paid; [count]: chapters unlocked; [ticketInfo]: (tickets used, tickets left) for a ticket unlock. */
        fun onUnlockSucceeded(type: String, chapterId: Int, amount: Int, count: Int, ticketInfo: Pair<Int, Int>?) {}

        fun onUnlockCancelled() {}

        fun onUnlockFinished() {}

        /** Told by the coin store when a purchase made there was used to unlock. */
        fun onUnlockSuccess() {}
    }

    override fun getHeight(): Int {
        // the block's own height (AdConfig) until a view of it exists
        val viewHeight = (adView as? ChapterUnlockView)?.getViewHeight() ?: AdConfig.getRechargeViewHeight()
        return if (viewHeight > 0) viewHeight else super.getHeight()
    }

    /** Each unlock block made (shown on a page or drawn into its bitmap) shows the chapter's price. */
    override fun createAdView(mViewTag: String): AdBaseView? {
        val view = super.createAdView(mViewTag)
        (view as? ChapterUnlockView)?.let { bind(it) }
        return view
    }

    /** [view] (kept across pages) becomes this block's view again, drawn in the current theme. */
    fun bindAdView(view: AdBaseView?) {
        if (view == null) return
        adView = view
        view.setTheme(theme)
        view.applyTheme(theme)
        BitmapCache.instance.remove(adType)
    }

    private fun bind(view: ChapterUnlockView) {
        val cost = host?.let { (it as? reader.commercial.unlock.callback.ReaderUnlockCallback)?.chapterPrice }
                ?: BookCoinDelegate.getCurrentChapterCost()
        view.bindData(cost) { code, value ->
            when (code) {
                0 -> unlock(cost)
                1 -> BookCoinDelegate.setAutoUnlock(value as Boolean)
            }
        }
    }

    /** Unlocks the chapter on screen at [cost] coins, each check in force (see [decide]). */
    fun unlock(cost: Int) {
        val bookId = host?.bookId ?: 0L
        val chapterId = host?.chapterId ?: 0
        val way = decide(cost, BookCoinDelegate.getBalance(), VipDelegate.isVipActive,
                UnlockTicketDelegate.isBookUnlocked(bookId))
        listener?.onUnlockStarted(way.name)
        when (way) {
            UnlockWay.TICKET -> {
                listener?.onUnlockSucceeded(way.name, chapterId, 0, 1,
                        Pair(1, UnlockTicketDelegate.getTotalTicketNum()))
            }
            UnlockWay.VIP -> {
                listener?.onUnlockSucceeded(way.name, chapterId, 0, 1, null)
            }
            UnlockWay.COIN -> {
                // the server spends the coins (its own check in force) and answers the new balance
                PurchaseRequester().consumeRCoinsOrCoupon("joylit_unlock", bookId.toInt(), chapterId, cost) { result ->
                    if (result == null) {
                        listener?.onUnlockCancelled()
                    } else {
                        // type 2: a chapter unlocked with coins
                        BookCoinDelegate.updateBalance(result.balance ?: (BookCoinDelegate.getBalance() - cost), 2)
                        listener?.onUnlockSucceeded(way.name, chapterId, cost, 1, null)
                    }
                    listener?.onUnlockFinished()
                }
                return
            }
            UnlockWay.REFUSED -> {
                listener?.onUnlockCancelled()
                (context as? FragmentActivity)?.let { activity ->
                    BookCoinPayDialog.show(activity.supportFragmentManager, "reader", bookId = bookId,
                            chapterId = chapterId, l = object : OnUnlockListener {
                        override fun onUnlockSuccess() {
                            // coins bought in the store: try again with the new balance
                            if (BookCoinDelegate.getBalance() >= cost) unlock(cost)
                        }
                    })
                }
            }
        }
        listener?.onUnlockFinished()
    }

    companion object {
        /** Lock blocks shown so far (the audio player offers a discount from the 10th on). */
        @JvmField
        var shownCount = 0

        /**
         * The way a chapter costing [cost] coins gets unlocked: a ticket covering the book, then
         * VIP, then coins when [balance] holds the price; else [UnlockWay.REFUSED].
         */
        @JvmStatic
        fun decide(cost: Int, balance: Int, vipActive: Boolean, ticketCoversBook: Boolean): UnlockWay = when {
            ticketCoversBook -> UnlockWay.TICKET
            vipActive -> UnlockWay.VIP
            cost >= 0 && balance >= cost -> UnlockWay.COIN
            else -> UnlockWay.REFUSED
        }
    }
}
