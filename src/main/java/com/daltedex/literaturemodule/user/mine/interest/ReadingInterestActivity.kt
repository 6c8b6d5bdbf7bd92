/*
 * Runs a reading-interest screen that either collects gender and age during first activation or
 * edits them from settings, depending on an intent extra read in initData. Clicks go through
 * onClick to submitCustomize or skipCustomize, which store the user's gender, age and a default
 * tab key. In activation mode they then call setupStep(1), which shows a loading overlay driven by
 * a countdown flow. While the countdown ticks and attribution is available, it fires one-time
 * triggers and fetchCampBook. loadState, shared by the fetch callbacks and the countdown, lets the
 * screen jump to home early, and it ends by starting the home activity and finishing.
 */
package com.daltedex.literaturemodule.user.mine.interest

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.daltedex.extensions.FlowScope
import com.daltedex.library.adjust.AdjustGrowthHandler
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.model.BookDetailModel
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.qmuiteam.qmui.span.QMUITouchableSpan
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView

import io.reactivex.functions.Consumer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * Implements View.OnClickListener itself, so each clickable view registers this and onClick
 * dispatches by view id.
 */
class ReadingInterestActivity : BaseMvpFragmentActivity<MvpBinder>(), View.OnClickListener {

    /**
     * True when the screen was opened for activation rather than from settings; it decides which
     * header button and chooser are shown, whether back is ignored, and whether submitting moves
     * to the loading step or just finishes.
     */
    private var fromActivate = false

    /**
     * Job of the loading countdown, kept so onEach can cancel it after an early navigation and
     * onDestroy can cancel it; cancellation is what keeps onCompletion from navigating a second
     * time.
     */
    private var countDownJob: kotlinx.coroutines.Job? = null

    // 0: 未拉取, 1: 拉取中, 2: 拉取结束
    private var loadState = 0

    /**
     * Elapsed-realtime stamp taken when the loading overlay starts, passed to reportLanguageState
     * on navigation.
     */
    private var loadStartTime = 0L

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int = R.layout.activity_reading_interest

    override fun initData() {
        // A missing extra reads as 0, so any launch that does not pass a nonzero value is treated
        // as activation.
        fromActivate = intent.getIntExtra(KEY_READING_INTEREST_FROM, 0) == 0
        if (fromActivate) {
            findViewById<AppCompatImageView>(R.id.topBack).visibility = View.GONE
            findViewById<ManropeRegularTextView>(R.id.topSkip).visibility = View.VISIBLE
            findViewById<ManropeRegularTextView>(R.id.topSkip).setOnClickListener(this)
            findViewById<QMUISpanTouchFixTextView>(R.id.agreement).apply {
                setMovementMethodDefault()
                setNeedForceEventToParent(true)
                visibility = View.VISIBLE
                text = buildPrivacyText()
            }
        } else {
            findViewById<ManropeRegularTextView>(R.id.topSkip).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.topBack).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.topBack).setOnClickListener(this)
            // Settings mode hides the age chooser, and submitCustomize checks that visibility
            // before reading or reporting an age.
            findViewById<AgeChooseView>(R.id.chooseAge).visibility = View.GONE
            findViewById<QMUISpanTouchFixTextView>(R.id.agreement).visibility = View.GONE
        }
        // Step 0 only wires the customize button; step 1 is reached later from submit or skip.
        setupStep(0)
        EventReporter.reportPath("path_interest_page_show", mapOf("source" to if (fromActivate) "activate" else "setting"))
    }

    private fun setupStep(step: Int) {
        when (step) {
            0 -> {
                findViewById<FrameLayout>(R.id.actionCustomize).setOnClickListener(this)
            }

            1 -> {
                // Step 1 stores the agreement flag and records today as active before starting the
                // loading overlay; it is reached only in activation mode, since skip is wired only
                // there and submit calls it only when fromActivate.
                PreferenceStore.putBoolean("LAGREE_AGREEMENT", true)
                ActiveDayTracker.recordActiveToday()
                showActiveLoading()
            }
        }
    }

    private fun fetchCampBook() {
        // A null or nonpositive id skips the request and marks loading done at once, so the
        // countdown can navigate as soon as progress reaches 10.
        val bookId = CampaignConfig.getBookIdOutsideSpecialRange() ?: 0L
        if (bookId > 0) {
            // loadState moves to 1 before the request so the countdown's loadState == 0 branch
            // cannot start a second fetch; success and error both end at 2, so a failed fetch
            // still allows the early exit.
            loadState = 1
            BookDetailModel().fetchBookDetail(bookId)
                .doOnNext(BookDetailConsumer)
                .compose(LifecycleTransformers.ioMainTransformer())
                .subscribeNet {
                    onSuccess {
                        loadState = 2
                    }
                    onError {
                        loadState = 2
                    }
                }
        } else {
            loadState = 2
        }
    }

    private fun buildPrivacyText(): SpannableString {
        val privacyKey = ResUtils.getString2(R.string.joy_privacy_001)
        val serviceKey = ResUtils.getString2(R.string.joy_privacy_002)
        val policyContent = ResUtils.getString2(R.string.joy_privacy_003)
        val tintColor = Color.parseColor("#FF7900")
        return SpannableString(policyContent).apply {
            // Each loop marks every non-overlapping occurrence of a key, restarting the search
            // just past the previous match; a key of length 6 found at 10 gets a span over 10
            // until 16, and the next search starts at 16.
            var index = 0
            while (true) {
                val pos = policyContent.indexOf(privacyKey, index)
                if (pos <= -1) break
                setSpan(
                    PrivacySpan(tintColor, tintColor, tintColor, -1, -1),
                    pos, pos + privacyKey.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                index = pos + privacyKey.length
            }
            // Reset so the service key is searched from the start of the text, independently of
            // the privacy matches.
            index = 0
            while (true) {
                val pos = policyContent.indexOf(serviceKey, index)
                if (pos <= -1) break
                setSpan(
                    ServiceSpan(tintColor, tintColor, tintColor, -1, -1),
                    pos, pos + serviceKey.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                index = pos + serviceKey.length
            }
        }
    }

    private fun submitCustomize() {
        val checkedGender = findViewById<GenderChooseView>(R.id.chooseGender).getGender()
        UserInfoManager.setUserGender(checkedGender)
        // Age is saved and reported only while the age chooser is visible; when it is hidden the
        // event reports the literal string "null".
        if (findViewById<AgeChooseView>(R.id.chooseAge).visibility == View.VISIBLE) {
            UserInfoManager.setUserAge(findViewById<AgeChooseView>(R.id.chooseAge).getAge())
        }

        // 存储默认tab
        val defaultTab = if (checkedGender == 0) {
            TAB_BOY
        } else {
            TAB_GIRL
        }
        PrefsManager.getInstance().putInt(KEY_STORE_DEFAULT_TAB, defaultTab)
        trackClick("customize",
            if (findViewById<AgeChooseView>(R.id.chooseAge).visibility == View.VISIBLE)
                findViewById<AgeChooseView>(R.id.chooseAge).getUsage() else "null",
            findViewById<GenderChooseView>(R.id.chooseGender).getUsage())
        // Settings mode just closes; activation continues to the loading step.
        if (fromActivate) {
            setupStep(1)
        } else {
            finish()
        }
    }

    private fun skipCustomize() {
        trackClick("skip", "null", "null")
        // Skip stores TAB_DEFAULT and leaves gender and age untouched.
        PrefsManager.getInstance().putInt(KEY_STORE_DEFAULT_TAB, TAB_DEFAULT)
        setupStep(1)
    }

    private fun showActiveLoading() {
        findViewById<ConstraintLayout>(R.id.readingInterest).setPadding(0, 0, 0, 0)
        findViewById<ConstraintLayout>(R.id.activeLoading).visibility = View.VISIBLE

        val activeStr = getString(R.string.joy_interest_006)
        val keyStr = getString(R.string.joy_interest_007)
        // When the phrase is not found, indexOf returns -1 and the text is shown without any span.
        val keyIndex = activeStr.indexOf(keyStr, 0)
        findViewById<ManropeRegularTextView>(R.id.activeContent).text =
            SpannedString(SpannableStringBuilder().apply {
                append(activeStr)
                if (keyIndex >= 0) {
                    setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF7600")),
                        keyIndex,
                        keyIndex + keyStr.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    // TypefaceSpan taking a Typeface exists only from API 28, so older devices get
                    // the color alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setSpan(
                            TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf")),
                            keyIndex,
                            keyIndex + keyStr.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            })

        findViewById<ProgressBar>(R.id.activeProgress).max = 100
        findViewById<ProgressBar>(R.id.activeProgress).progress = 0

        loadStartTime = SystemClock.elapsedRealtime()
        // Emits 100 down to 0 with a 100 ms pause after each value, 101 values in about 10
        // seconds; emission runs on Default while the onEach and onCompletion stages run on Main
        // through the later flowOn.
        countDownJob = flow {
            for (i in 100 downTo 0L) {
                emit(i)
                delay(100L)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
                // Natural completion navigates; cancellation, from the early exit in onEach or
                // from onDestroy, arrives as CancellationException and skips it, so home is not
                // started twice.
                if (it !is CancellationException) {
                    findViewById<ProgressBar>(R.id.activeProgress)?.progress = 100
                    navigateToHome()
                }
            }
            .onEach {
                // Turns the remaining count into progress: value 100 gives 0, and value 90 gives
                // 10, reached after ten 100 ms delays, about one second.
                val progress = 100 - it.toInt()
                findViewById<ProgressBar>(R.id.activeProgress)?.progress = progress
                // Without attribution nothing is triggered and the bar runs the full countdown
                // before onCompletion navigates.
                if (AdjustGrowthHandler.hasAttribution()) {
                    // Runs once: fetchCampBook leaves loadState at 1 or 2, so later ticks skip
                    // these triggers.
                    if (loadState == 0) {
                        // 数据尚未开始拉取
                        EzUtil.triggerSearchTab()
                        ShortsHelper.triggerShortTest()
                        EzUtil.triggerAudioTest()
                        EzUtil.triggerRemoveTrending()
                        EzUtil.triggerNewCamp()
                        EzUtil.checkAndTriggerNewUser6968()
                        fetchCampBook()
                    }
                    // The early exit needs both about one second of shown progress and a finished
                    // fetch; a fetch ending at progress 4 waits until the tick with progress 10.
                    if (progress >= 10 && loadState == 2) {
                        // Cancels before navigating so onCompletion sees cancellation and does not
                        // navigate again.
                        countDownJob?.cancel()
                        findViewById<ProgressBar>(R.id.activeProgress)?.progress = 100
                        navigateToHome()
                    }
                }
            }
            .flowOn(Dispatchers.Main)
            .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))
    }

    private fun navigateToHome() {
        AdjustGrowthHandler.reportLanguageState(loadStartTime)
        // The home screen is started by class name, and finish removes this activity from the back
        // stack.
        startActivity(Intent(this, Class.forName("com.daltedex.smartdialer.home.HomeActivity")))
        finish()
    }

    override fun onBackPressed() {
        // In activation mode back does nothing, so the screen can only be left through customize
        // or skip.
        if (fromActivate) return
        finish()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.topBack -> {
                // topBack is wired only in settings mode, where onBackPressed finishes.
                onBackPressed()
            }
            R.id.topSkip -> {
                skipCustomize()
            }
            R.id.actionCustomize -> {
                submitCustomize()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here makes a pending countdown complete with cancellation, so no navigation
        // starts after destruction.
        countDownJob?.cancel()
        countDownJob = null
    }

    /**
     * Touchable span that opens the privacy URL from string resources in a native web view; its
     * colors go to the QMUITouchableSpan constructor.
     */
    class PrivacySpan(
        @ColorInt tintColor: Int,
        @ColorInt normalTextColor: Int,
        @ColorInt pressedTextColor: Int,
        @ColorInt normalBgColor: Int,
        @ColorInt pressedBgColor: Int
    ) : QMUITouchableSpan(normalTextColor, pressedTextColor, normalBgColor, pressedBgColor) {
        override fun onSpanClick(widget: View) {
            val url = ResUtils.getString2(R.string.about_me_user_privacy_txt)
            ActivityLauncher.startNativeWebView(widget.context, url)
        }
    }

    /**
     * Same as PrivacySpan but opens the service-terms URL resource.
     */
    class ServiceSpan(
        @ColorInt tintColor: Int,
        @ColorInt normalTextColor: Int,
        @ColorInt pressedTextColor: Int,
        @ColorInt normalBgColor: Int,
        @ColorInt pressedBgColor: Int
    ) : QMUITouchableSpan(normalTextColor, pressedTextColor, normalBgColor, pressedBgColor) {
        override fun onSpanClick(widget: View) {
            val url = ResUtils.getString2(R.string.about_me_user_service_txt)
            ActivityLauncher.startNativeWebView(widget.context, url)
        }
    }

    /**
     * Stateless singleton passed to doOnNext, so it runs before the subscriber's success callback
     * sets loadState to 2; the book is therefore stored before the countdown can take the early
     * exit.
     */
    private object BookDetailConsumer : Consumer<BookDetailResult> {
        override fun accept(result: BookDetailResult) {
            // A result without book detail is ignored and nothing is stored.
            val bookDetail = result.bookDetail ?: return
            // The language type from CampaignConfig overwrites the fetched value before the book
            // and its chapters are saved.
            bookDetail.languageType = CampaignConfig.getLanguageTypeOrDefault()

            BookRepository.getInstance().updateBookStatus(bookDetail)
            BookRepository.getInstance().updateChapters(bookDetail.chapters)
            // The book is added to the shelf only when the new-camp check passes.
            if (EzUtil.isNewCampEligible()) {
                BookShelfManager.addShelf(bookDetail, autoShelf = true)
            }
        }
    }

    /**
     * Sends the same source value as the page-show event, plus the action and the age and gender
     * usage strings.
     */
    private fun trackClick(action: String, age: String, gender: String) {
        EventReporter.reportPath("path_interest_page_click",
            mapOf("source" to if (fromActivate) "activate" else "setting",
                "action" to action, "age" to age, "gender" to gender))
    }

    companion object {
        /**
         * Intent extra read in initData; absent or 0 means activation.
         */
        private const val KEY_READING_INTEREST_FROM = "key_reading_interest_from"
        /**
         * Preference key written by submitCustomize and skipCustomize with one of the three tab
         * values below.
         */
        private const val KEY_STORE_DEFAULT_TAB = "key_store_default_tab"
        private const val TAB_DEFAULT = 101
        private const val TAB_BOY = 102
        private const val TAB_GIRL = 103
    }
}
