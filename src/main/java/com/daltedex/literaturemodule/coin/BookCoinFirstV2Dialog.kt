/*
 * Shows a first-purchase discount popup whose layout depends on the stage and the app language. It
 * fills in a discount figure and a store price, and counts down the remaining discount seconds,
 * closing itself when the count ends. The companion decides whether the popup may appear from a
 * feature flag, the purchase state and a shown flag kept in AppStateCache. Its factories set the
 * dialog's fields and mark the popup as shown. The show, card-click and close events are all
 * reported from the shared eventParams map, and a card tap opens BookCoinPayDialog with the
 * factory's values before this popup dismisses.
 */
package com.daltedex.literaturemodule.coin

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.LanguageManager
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.TextFitter
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * Configured only through the companion's createDialog or showDialog, which assign source,
 * totalSeconds, pageFrom, position and stage right after construction.
 */
class BookCoinFirstV2Dialog : BaseDialogFragment() {

    private var source: String = ""
    private var totalSeconds = 0L
    private var pageFrom = 0
    private var position = 0
    /**
     * Chooses the layout in getLayoutId and the event type in onViewCreated, always by comparing
     * content with the stage constants.
     */
    private var stage = ""
    /**
     * Holds the running countdown; checkCountDown replaces it and onDismiss cancels and clears it.
     */
    private var countDownJob: Job? = null
    /**
     * Shared by the show, click and close reports, so the location and type written in
     * onViewCreated are still present when a click overwrites action and hours.
     */
    private val eventParams = mutableMapOf<String, Any>()

    /**
     * Example: NEW_PAGE_STAGE with English or Spanish gives dialog_book_coin_first_v2_2, and with
     * any other language the _zh variant; every other stage uses the _1 layouts.
     */
    override fun getLayoutId(): Int = if (stage.contentEquals(NEW_PAGE_STAGE)) {
        if (LanguageManager.isEnglishOrSpanish()) {
            R.layout.dialog_book_coin_first_v2_2
        } else {
            R.layout.dialog_book_coin_first_v2_2_zh
        }
    } else {
        if (LanguageManager.isEnglishOrSpanish()) {
            R.layout.dialog_book_coin_first_v2_1
        } else {
            R.layout.dialog_book_coin_first_v2_1_zh
        }
    }

    /**
     * Dims what lies behind the dialog to 0.7 and makes the window background transparent, so only
     * the inflated layout draws a background.
     */
    override fun setupWindow() {
        dialog?.window?.let { window ->
            window.setDimAmount(0.7f)
            applyWindowStyle(window)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Android requires requestFeature before any content is set on the window, so it runs
        // ahead of super.onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cancelling ends the flow with a CancellationException, which onCompletion skips, so
        // dismissing never triggers a second dismiss.
        countDownJob?.cancel()
        countDownJob = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A card tap opens the pay dialog using the activity's fragment manager, then reports a
        // "button" action with the current remaining seconds and closes this popup.
        view.findViewById<View>(R.id.cl_container)?.setOnClickListener {
            (context as? FragmentActivity)?.let { activity ->
                BookCoinPayDialog.show(activity.supportFragmentManager, "", source != "player", false, totalSeconds, pageFrom, position)
            }
            eventParams["action"] = "button"
            eventParams["hours"] = JLBillingDataHandler.getInstance().getFirstDiscountRemainSeconds()
            EventReporter.reportPath("purchase_discount_pop_click", eventParams)
            dismissAllowingStateLoss()
        }

        view.findViewById<View>(R.id.iv_close)?.setOnClickListener {
            eventParams["action"] = "close"
            eventParams["hours"] = JLBillingDataHandler.getInstance().getFirstDiscountRemainSeconds()
            EventReporter.reportPath("purchase_discount_pop_click", eventParams)
            dismissAllowingStateLoss()
        }

        bindPriceViews(view)
        checkCountDown(view)

        eventParams["location"] = source
        // Reports 1 for FIRST_DISCOUNT_STAGE_2 and 2 for any other stage.
        eventParams["type"] = if (stage == FIRST_DISCOUNT_STAGE_2) 1 else 2
        eventParams["hours"] = JLBillingDataHandler.getInstance().getFirstDiscountRemainSeconds()
        // Passes a copy, so later writes by the click handlers leave the map handed over here
        // unchanged.
        EventReporter.reportPath("purchase_discount_pop_show", eventParams.toMutableMap())
    }

    private fun bindPriceViews(rootView: View) {
        val subCoins = JLBillingDataHandler.getInstance().getSubsCoins()

        // Takes the discount of the first entry of type "103", or 42 when no entry has that type.
        val coins103 = subCoins.firstOrNull { it.type == "103" }
        val targetDiscount = coins103?.discountOff ?: 42
        rootView.findViewById<TextView>(R.id.tv_bonus_1)?.text = "$targetDiscount"

        // Uses the last entry's store price, or "$2.99" when the list has no entries.
        val coins109 = subCoins.lastOrNull()
        val gpSkuPrice = coins109?.gpSkuPrice ?: "$2.99"

        val pricePattern = Pattern.compile("")
        val priceMatcher = pricePattern.matcher(gpSkuPrice)
        var priceDiff = 0f
        // On a match, the matched text goes in tv_price and the price string with that text
        // removed goes in tv_currency; with no match, the whole price string goes in tv_price.
        if (priceMatcher.find()) {
            val priceNum = priceMatcher.group()
            rootView.findViewById<TextView>(R.id.tv_price)?.let {
                it.text = priceNum
                // Only for Spanish outside NEW_PAGE_STAGE, priceDiff is how far the fitted size
                // falls below 50; for example, a fitted size of 44 gives 6, which cuts the
                // currency text from 35 to 29.
                priceDiff = if (!stage.contentEquals(NEW_PAGE_STAGE) && LanguageManager.isSpanish()) 50f - TextFitter.fitTextSize(it, priceNum, 50f, 35f, 100f) else 0f
            }
            val currency = gpSkuPrice.replace(priceNum, "")
            rootView.findViewById<TextView>(R.id.tv_currency)?.let {
                it.text = currency
                if (priceDiff > 0) {
                    it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35 - priceDiff)
                }
            }
        } else {
            rootView.findViewById<TextView>(R.id.tv_price)?.let {
                it.text = gpSkuPrice
                priceDiff = if (!stage.contentEquals(NEW_PAGE_STAGE) && LanguageManager.isSpanish()) 50f - TextFitter.fitTextSize(it, gpSkuPrice, 50f, 35f, 100f) else 0f
            }
        }

        // The lowest-price text shrinks by half the difference: with priceDiff 6 it goes from 17
        // to 14.
        if (priceDiff > 0) {
            rootView.findViewById<TextView>(R.id.tv_lowest_price)?.let {
                it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 - priceDiff / 2)
            }
        }
    }

    private fun checkCountDown(view: View) {
        countDownJob?.cancel()
        // The remaining seconds are read once; after that the flow counts down its own copy, not
        // the billing handler's value.
        var totalSecond = JLBillingDataHandler.getInstance().getFirstDiscountRemainSeconds()

        // Emits the remaining seconds once per second, down to zero
        countDownJob = flow {
            // A start value of N emits N, N-1, …, 0. A negative start emits nothing and completes
            // normally, so onCompletion dismisses the dialog at once.
            while (totalSecond >= 0) {
                emit(totalSecond)
                delay(1000)
                totalSecond--
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion { throwable ->
                if (throwable !is CancellationException) {
                    dismissAllowingStateLoss()
                }
            }
            .onEach {
                // When the count reaches zero, the job cancels itself, the delegate's listeners
                // are released and the popup closes.
                if (it <= 0) {
                    countDownJob?.cancel()
                    BookCoinDelegate.releaseListeners()
                    dismissAllowingStateLoss()
                } else {
                    // Example: 3725 seconds gives hour 1, remainder 125, min 2 and sec 5, shown as
                    // 01:02:05.
                    val hour: Long = it / 3600
                    val remainder: Long = it % 3600
                    val min: Long = remainder / 60
                    val sec: Long = remainder % 60

                    // Each field is padded to two digits; hours of 100 or more show all their
                    // digits.
                    view.findViewById<TextView>(R.id.tv_hour)?.text = if (hour >= 10) "$hour" else "0$hour"
                    view.findViewById<TextView>(R.id.tv_min)?.text = if (min >= 10) "$min" else "0$min"
                    view.findViewById<TextView>(R.id.tv_sec)?.text = if (sec >= 10) "$sec" else "0$sec"
                }
            }
            .flowOn(Dispatchers.Main)
            .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))
    }

    companion object {
        /** The queue's names: the first-discount [stage] may show / its dialog / the source name of a tab. */
        fun canShow(stage: String): Boolean = isStageEligible(stage)

        /** Without a stage: the first-discount popup of a new user's first day (same as [shouldShowOnLaunch]). */
        fun canShow(): Boolean = shouldShowOnLaunch()

        fun newInstance(stage: String, source: String): BaseDialogFragment = createDialog(stage, source)

        fun getSource(homeTab: Int): String = sourceName(homeTab)

        /**
         * Uses the same table as getSource, so any fromType other than 0 or 3 to 7 gives "store".
         */
        fun stageOf(fromType: Int): String = sourceName(fromType)

        const val FIRST_DISCOUNT_STAGE_2 = "first_discount2"
        const val OFFER_POP_DONE = "first_discount2_done"
        const val FIRST_DISCOUNT_STAGE_3 = "first_discount3"

        const val NEW_PAGE_STAGE = FIRST_DISCOUNT_STAGE_3
        /**
         * Includes OFFER_POP_DONE, which countDownStages leaves out. DISCOUNT_STAGES and
         * discountStages() return this same mutable list instance.
         */
        val discountStages: ArrayList<String> = arrayListOf(
            FIRST_DISCOUNT_STAGE_2,
            OFFER_POP_DONE,
            FIRST_DISCOUNT_STAGE_3
        )
        val countDownStages: ArrayList<String> = arrayListOf(
            FIRST_DISCOUNT_STAGE_2,
            FIRST_DISCOUNT_STAGE_3
        )

        /** The stages of the first-purchase discount, as the pay dialog names them. */
        val DISCOUNT_STAGES: ArrayList<String> get() = discountStages

        fun discountStages(): ArrayList<String> = discountStages

        fun show(fm: FragmentManager, stage: String, source: String, totalSeconds: Long, pageFrom: Int, position: Int): BaseDialogFragment? =
            showDialog(fm, stage, source, totalSeconds, pageFrom, position)

        /**
         * Unlike isStageEligible, this also requires that no more than one day has passed since
         * the user first became active, and it accepts any stage.
         */
        fun shouldShowOnLaunch(): Boolean {
            if (!EzUtil.enablePurchaseV2) {
                return false
            }
            if (ActiveDayTracker.getDaysSinceFirstActive() > 1) {
                return false
            }
            if (BookCoinDelegate.isPurchased()) {
                return false
            }
            // Refreshes the cache's day before the shown flag is read.
            AppStateCache.refreshDayIfNew()
            if (AppStateCache.isBookCoinFirstV2Show()) {
                return false
            }
            return true
        }

        fun isStageEligible(stage: String): Boolean {
            if (!EzUtil.enablePurchaseV2) {
                return false
            }
            if (BookCoinDelegate.isPurchased()) {
                return false
            }
            AppStateCache.refreshDayIfNew()
            if (AppStateCache.isBookCoinFirstV2Show()) {
                return false
            }
            // Only stage 2 or stage 3 qualifies; OFFER_POP_DONE and every other value return
            // false.
            return stage.contentEquals(FIRST_DISCOUNT_STAGE_2) || stage.contentEquals(FIRST_DISCOUNT_STAGE_3)
        }

        fun createDialog(stage: String, source: String, totalSeconds: Long = 0L, pageFrom: Int = 0, position: Int = 0): BaseDialogFragment {
            val dialog = BookCoinFirstV2Dialog()
            dialog.source = source
            dialog.totalSeconds = totalSeconds
            dialog.pageFrom = pageFrom
            dialog.position = position
            dialog.stage = stage
            // The shown flag is set when the dialog is created, before any caller shows it, and
            // the remaining counts default to zero.
            AppStateCache.setBookCoinFirstV2Show(true)
            JLBillingDataHandler.getInstance().initNoAdCardsStage()
            return dialog
        }

        fun showDialog(fm: FragmentManager, stage: String, source: String, totalSeconds: Long, pageFrom: Int, position: Int): BaseDialogFragment? {
            // The fixed tag blocks a second copy while one is attached, and the caller then gets
            // null.
            if (fm.findFragmentByTag("BookCoinFirstV2") != null) {
                return null
            }
            val dialog = BookCoinFirstV2Dialog()
            dialog.source = source
            dialog.totalSeconds = totalSeconds
            dialog.pageFrom = pageFrom
            dialog.position = position
            dialog.stage = stage
            dialog.show(fm, "BookCoinFirstV2")
            AppStateCache.setBookCoinFirstV2Show(true)
            JLBillingDataHandler.getInstance().initNoAdCardsStage()
            return dialog
        }

        fun sourceName(source: Int): String {
            return when(source) {
                // Tab indices 1, 2 and every value not listed map to "store".
                0 -> "shelf"
                3 -> "mine"
                4 -> "shorts"
                5 -> "reward"
                6 -> "purchase_act"
                7 -> "search"
                else -> "store"
            }
        }
    }
}
