/*
 * Lists the dialogs the queue can show in priority order, each with a location mask, a tab
 * restriction and a factory. DialogQueueManager.findQueue walks the entries in declaration order.
 * It takes the first entry whose mask shares a bit with the requested location, whose tab fits
 * when that location is low priority, and whose shouldShow returns true. showDialog then calls
 * createDialog on that entry with a source string chosen per entry. Moving an entry changes which
 * dialog wins when several qualify.
 */
package com.daltedex.literaturemodule.dialog

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.BookCoinNoAdCardsDialog
import com.daltedex.literaturemodule.coin.BookCoinOnceOfferDialog
import com.daltedex.literaturemodule.coin.ExpansionCardDialog
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketDialog
import com.daltedex.literaturemodule.user.rate.UserRateDialog
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate
import com.daltedex.literaturemodule.welfare.dialog.ContinueReadGiftDialog
import com.daltedex.literaturemodule.welfare.dialog.HeyBeautyGuideDialog
import com.daltedex.literaturemodule.welfare.dialog.PurchaseActDialog
import com.daltedex.literaturemodule.welfare.dialog.ReadingActDialog
import com.daltedex.literaturemodule.welfare.dialog.ReadingBountyDialog
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import com.daltedex.literaturemodule.welfare.festival.dialog.ActFestivalGuideDialog

// Entries are checked in declaration order; the first one that may show wins
enum class DialogQueue(val location: Int, val homeTab: Int, val impl: DialogFactory) {
    /**
     * Mask 7 matches requests at location 1, 2 or 4, and anyFlag lets it show on any tab; being
     * first, it is tried before every other entry.
     */
    CONTINUE_READ_GIFT(DialogFlags.resumeFlag, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return ContinueReadGiftDelegate.canShow()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return ContinueReadGiftDialog.newInstance()
        }
    }),
    /**
     * With location 1 alone, this entry is only considered for requests carrying bit 1, as in
     * showNextDialog.
     */
    PURCHASE_FIRST(1, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            // The product id is read again in createDialog, so the dialog is built for whatever id
            // the handler returns at that moment.
            val productId = JLBillingDataHandler.getInstance().getFirstProductId()
            return BookCoinFirstV2Dialog.canShow(productId)
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            val productId = JLBillingDataHandler.getInstance().getFirstProductId()
            return BookCoinFirstV2Dialog.newInstance(productId, source)
        }
    }),
    ACT_FESTIVAL(DialogFlags.resumeFlag, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            // The tab is the one given to findQueue; for a tab change it is the tab being left.
            return ActFestivalDelegate.canShow(homeTab)
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return ActFestivalGuideDialog.newInstance(source)
        }
    }),
    PURCHASE_ACT(DialogFlags.resumeFlag, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return PurchaseActDelegate.canShow(homeTab)
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return PurchaseActDialog.newInstance(source)
        }
    }),
    ONCE_OFFER(DialogFlags.resumeFlag, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return BookCoinOnceOfferDialog.canShow()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return BookCoinOnceOfferDialog.newInstance(source)
        }
    }),
    /**
     * No other entry has bit 16, so the exit request at location 16 can only produce this dialog.
     */
    UNLOCK_TICKET_EXIT(16, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return UnlockTicketDelegate.canShow()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return UnlockTicketDialog.newInstance(source)
        }
    }),
    /**
     * Mask 9 (1 or 8) makes this the first candidate for the home-tab request at location 8, ahead
     * of READING_GIFT.
     */
    EXPANSION_CARD(DialogFlags.homeTabFlag, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return ReadingActDelegate.canShowExpansionCard()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            // With an expansion card the card dialog is shown; otherwise the reading dialog that
            // READING_GIFT also uses is shown.
            return if (ReadingActDelegate.hasExpansionCard()) ExpansionCardDialog.newInstance(source) else ReadingActDialog.newInstance(source)
        }
    }),
    FREE_CARD(DialogFlags.resumeFlag, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return BookCoinNoAdCardsDialog.canShow()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return BookCoinNoAdCardsDialog.newInstance(source, "inapp", true)
        }
    }),
    /**
     * Tab 1 only limits requests at locations 1, 2 and 4; there this entry is skipped unless one
     * of the two tabs given to findQueue is 1.
     */
    READING_BOUNTY(DialogFlags.resumeFlag, 1, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return ReadingBountyDelegate.canShow()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return ReadingBountyDialog.newInstance()
        }
    }),
    /**
     * Mask 15 covers locations 1, 2, 4 and 8; at 8 tabs are not compared, so tab 1 does not
     * restrict it there.
     */
    READING_GIFT(DialogFlags.homeLocationFlag, 1, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return ReadingActDelegate.canShowReadingGift()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return ReadingActDialog.newInstance(source)
        }
    }),
    /**
     * Bit 128 is shared with GP_RATE, which comes later, so a request at 128 tries this guide
     * first.
     */
    HEY_BEAUTY_GUIDE(128, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return HeyBeautyDelegate.canShow()
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return HeyBeautyGuideDialog.newInstance()
        }
    }),
    /**
     * Mask 192 (64 or 128) answers both the coin request at 64 and the request at 128; canShow
     * gets the requested location, which also picks source "1" or "2".
     */
    GP_RATE(DialogFlags.coldStartFlag, DialogFlags.anyFlag, object : DialogFactory {
        override fun shouldShow(location: Int, homeTab: Int, homeTab1: Int): Boolean {
            return UserRateDialog.canShow(location)
        }

        override fun createDialog(source: String, onClose: (() -> Unit)?): BaseDialogFragment {
            return UserRateDialog.newInstance(source)
        }
    }),
}
