/*
 * Lists the floating entrance icons a screen can show, and keeps for each icon its picture, its
 * visibility rule, its tap handling, its close handling and its show report. A caller passes a
 * fromType to needShow to filter the icons. It then calls onRecordShow for each icon it displays,
 * onClickAction on a tap and onClickClose on a dismiss. Each close writes the persisted flag that
 * the same icon's needShow branch reads negated, so the two methods must stay paired when a
 * constant is added or changed.
 */
package com.daltedex.literaturemodule.home

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.BookCoinNoAdCardsDialog
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.shorts.ShortTrailerManager
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate

/**
 * Because getResource and needShow use when as an expression, a new constant does not compile
 * until both give it a branch.
 */
enum class HomeFloatBean {
    FESTIVAL_ACT,
    PURCHASE_ACT, //订阅/买量vip活动
    AUDIO_TRAILER,//听书预告入口
    SHORT_TRAILER,//短剧预告入口
    NOBID_LANDING,
    FREE_CARD;

    /**
     * Returns a drawable id. PURCHASE_ACT takes its icon from PurchaseActDelegate's current act
     * resources each time this is called, while the other icons use fixed drawables.
     */
    fun getResource(): Int {
        return when (this) {
            FESTIVAL_ACT -> R.drawable.act_christmas_float
            PURCHASE_ACT -> PurchaseActDelegate.getActRes().tabIcon
            AUDIO_TRAILER -> R.drawable.audio_trailer_float
            SHORT_TRAILER -> R.drawable.short_trailer_float
            NOBID_LANDING -> R.drawable.ic_guess_yml_float
            FREE_CARD -> R.drawable.ic_no_ad_card_float
        }
    }

    /**
     * A fromType of 1 marks the home screen, and every icon except FREE_CARD requires it. So for
     * fromType 0 only FREE_CARD can return true, and for any other value all icons return false.
     */
    fun needShow(fromType: Int): Boolean {
        val isHome = fromType == 1
        return when (this) {
            FESTIVAL_ACT -> isHome && !AppStateCache.isActFestivalFloatClose() && ActFestivalDelegate.isActValid && ShortsHelper.isShortsEnabled()
            // enableTab must be exactly true, so a null entity hides the icon. After that, any one
            // of the three switches is enough.
            PURCHASE_ACT -> isHome && !AppStateCache.isPurchaseActIconClose() &&
                    PurchaseActDelegate.getEntity()?.enableTab == true &&
                    (EzUtil.isHighSkuGuideEligible() || ShortsHelper.isShortsEnabled() || ActFestivalDelegate.isActValid)
            AUDIO_TRAILER -> isHome && !AppStateCache.isAudioTrailerIconClose() && EzUtil.isAudioEnabled() && EzUtil.isAudioTrailerShow()
            SHORT_TRAILER -> isHome && !AppStateCache.isShortTrailerIconClose() && ShortTrailerManager.shouldShowTrailer()
            // Every condition must hold: the float is not closed, the language is English or
            // Spanish, there is no last reading record, ContinueReadingHelper reports a local
            // fetch in progress, getDaysSinceFirstActive is exactly 1, and the EzUtil flag is on.
            NOBID_LANDING -> isHome && !AppStateCache.isNobidLandingFloatClose() &&
                    LanguageManager.isEnglishOrSpanish() &&
                    ContinueReadingHelper.getLastRecordInfo() == null &&
                    ContinueReadingHelper.isFetchingLocal() &&
                    ActiveDayTracker.getDaysSinceFirstActive() == 1 &&
                    EzUtil.isEnableNoBidLanding()


            // Example: fromType 1 with discover V2 on and an English or Spanish language fails the
            // home branch, while fromType 0 skips both checks. In either case the card must be
            // active and its float not closed.
            FREE_CARD -> (fromType == 0 || (isHome && (!EzUtil.isDiscoverV2Value() || !LanguageManager.isEnglishOrSpanish()))) &&
                    !JLBillingDataHandler.getInstance().isNoAdCardsFloatClosed() && JLBillingDataHandler.getInstance().isCardActive
        }
    }

    /**
     * refreshAction is called only on the FREE_CARD path when the card is not active. This lets
     * the caller re-run needShow, whose FREE_CARD branch also requires an active card.
     */
    fun onClickAction(context: Context, fromType: Int, refreshAction: () -> Unit) {
        when (this) {
            FESTIVAL_ACT -> {
                ActFestivalDelegate.reportEntranceClick("float", "click")
                ActivityLauncher.startActFestival(context, "float")
            }
            PURCHASE_ACT -> {
                PurchaseActDelegate.trackEntranceClick("tab", "click")
                ActivityLauncher.startPurchaseAct(context, "tab")
            }
            AUDIO_TRAILER -> {
                EventReporter.recordUsage("listen_discover_entrance_click")
                ActivityLauncher.startAudioTrailer(context, "discover")
            }
            SHORT_TRAILER -> {
                EventReporter.reportValue("short_trailer_icon_click", "action", "click")
                ActivityLauncher.startShortTrailer(context, "discover")
            }
            NOBID_LANDING -> {
                EventReporter.reportValue("undertake_landing_entrance", "action", "click")
                ActivityLauncher.startNoBidLanding(context, "float")
            }
            FREE_CARD -> {
                // Card state is read again at tap time instead of relying on the earlier needShow
                // result.
                if (!JLBillingDataHandler.getInstance().isCardActive) {
                    ToastUtils.showToast(R.string.joy_no_ad_card_028)
                    refreshAction()
                } else {
                    (context as? FragmentActivity)?.supportFragmentManager?.let {
                        // The same fromType that decided visibility also picks the dialog's stage.
                        val stage = BookCoinFirstV2Dialog.stageOf(fromType)
                        BookCoinNoAdCardsDialog.show(it, stage, "icon")
                    }
                }
            }
        }
    }

    /**
     * Only records the dismissal in persisted state; taking the icon off the screen is left to the
     * caller.
     */
    fun onClickClose() {
        when (this) {
            FESTIVAL_ACT -> AppStateCache.setActFestivalFloatClose(true)
            PURCHASE_ACT -> AppStateCache.setPurchaseActIconClose(true)
            AUDIO_TRAILER -> AppStateCache.setAudioTrailerIconClose(true)
            SHORT_TRAILER -> AppStateCache.setShortTrailerIconClose(true)
            NOBID_LANDING -> AppStateCache.setNobidLandingFloatClose(true)
            FREE_CARD -> JLBillingDataHandler.getInstance().setNoAdCardsFloatClosed(true)
        }
    }

    //埋点展示
    fun onRecordShow() {
        // FREE_CARD sends no show event, unlike the other five icons.
        when (this) {
            FESTIVAL_ACT -> ActFestivalDelegate.reportEntranceShow("float")
            PURCHASE_ACT -> PurchaseActDelegate.trackEntranceShow("tab")
            AUDIO_TRAILER -> EventReporter.recordUsage("listen_discover_entrance_show")
            SHORT_TRAILER -> EventReporter.recordUsage("short_trailer_icon_show")
            NOBID_LANDING -> EventReporter.reportValue("undertake_landing_entrance", "action", "show")
            FREE_CARD -> {}
        }
    }
}
