/*
 * Gathers the literature module's screen entry points into one object that holds no state of its
 * own. Each method builds an explicit Intent for one screen, writes the caller's arguments as
 * extras under fixed keys, and starts it from the given Context. Android requires
 * FLAG_ACTIVITY_NEW_TASK when an Activity is started from a non-Activity context, so every method
 * that starts a screen adds that flag when the context is not an Activity; three methods test for
 * AppCompatActivity instead. Some screens use finish-then-start: if ActivityStack reports an
 * instance of the target, the instance it finds is finished before the new start. The home-screen
 * helpers post an action through BroadcastCenter and then have ActivityStack finish everything
 * except a home activity looked up by class name. The search entry writes shared state on
 * SearchTabFragment before choosing a screen, and the trailing members are aliases and a singleton
 * accessor.
 */
package com.daltedex.literaturemodule.global

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat

import com.cloud.noveltracer.search.NtuSearchModel
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.bean.H5BookStoreCategory
import com.daltedex.library.bean.H5BookStoreRank
import com.daltedex.library.bean.MainTabBean
import com.daltedex.library.broadcast.BroadcastCenter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.LanguageManager
import com.daltedex.literaturemodule.audio.AudioActivity
import com.daltedex.literaturemodule.audio.AudioTrailerActivity
import com.daltedex.literaturemodule.book.author.AuthorPageActivity
import com.daltedex.literaturemodule.book.category.BookCategoryActivity
import com.daltedex.literaturemodule.book.detail.BookDetailActivity
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.feedback.ReadFeedbackActivity
import com.daltedex.literaturemodule.book.read.feedback.bean.ReadFeedbackEntrance
import com.daltedex.literaturemodule.book.read.finish.ReadFinishActivity
import com.daltedex.literaturemodule.book.read.readerpage.ReadTraceManager
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity
import com.daltedex.literaturemodule.book.shelf.OffShelfActivity
import com.daltedex.literaturemodule.book.shelf.edit.ShelfEditActivity
import com.daltedex.literaturemodule.book.shelf.edit.ShelfEditEntrance
import com.daltedex.literaturemodule.book.store.NoBidLandingActivity
import com.daltedex.literaturemodule.book.store.banner.BannerWebEntrance
import com.daltedex.literaturemodule.book.store.booklist.BookListActivity
import com.daltedex.literaturemodule.book.store.booklist.BookListEntrance
import com.daltedex.literaturemodule.book.store.choice.ChoiceActivity
import com.daltedex.literaturemodule.book.store.flow.ReaderPreviewActivity
import com.daltedex.literaturemodule.book.store.flow.StoreNewArrivalsActivity
import com.daltedex.literaturemodule.book.store.v2.StoreCategorySecondaryActivity
import com.daltedex.literaturemodule.book.store.v2.StoreSecondaryActivity
import com.daltedex.literaturemodule.coin.BookCoinDetailActivity
import com.daltedex.literaturemodule.search.SearchActivity
import com.daltedex.literaturemodule.search.SearchCategoryActivity
import com.daltedex.literaturemodule.search.SearchTabFragment
import com.daltedex.literaturemodule.search.bean.CategoryEntrance
import com.daltedex.literaturemodule.shorts.ShortTrailerActivity
import com.daltedex.literaturemodule.shorts.ShortsActivity
import com.daltedex.literaturemodule.shorts.bean.ShortsPlayEntrance
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.user.account.LoginActivity
import com.daltedex.literaturemodule.user.account.LoginGuideActivity
import com.daltedex.literaturemodule.user.account.LoginSubsGuideActivity
import com.daltedex.literaturemodule.user.mine.about.AboutActivity
import com.daltedex.literaturemodule.user.mine.about.UserReportActivity
import com.daltedex.literaturemodule.user.mine.feedback.FeedbackHelpAdFreeCardActivity
import com.daltedex.literaturemodule.user.mine.feedback.FeedbackHelpCoinsActivity
import com.daltedex.literaturemodule.user.mine.feedback.FeedbackHelpSubsAdFreeCardActivity
import com.daltedex.literaturemodule.user.mine.feedback.FeedbackNewActivity
import com.daltedex.literaturemodule.user.mine.interest.ReadingInterestActivity
import com.daltedex.literaturemodule.user.mine.record.ReadingRecordActivity
import com.daltedex.literaturemodule.user.mine.settings.SettingsNewActivity
import com.daltedex.literaturemodule.vip.VipPurchaseActivity
import com.daltedex.literaturemodule.webview.CTWebViewActivity
import com.daltedex.literaturemodule.webview.NativeWebViewActivity
import com.daltedex.literaturemodule.welfare.HeyBeautyActivity
import com.daltedex.literaturemodule.welfare.MergeGameActivity
import com.daltedex.literaturemodule.welfare.PurchaseActActivity
import com.daltedex.literaturemodule.welfare.ReadingActActivity
import com.daltedex.literaturemodule.welfare.ReadingActV2Activity
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.ReadingBountyActivity
import com.daltedex.literaturemodule.welfare.ReadingChallengeActivity
import com.daltedex.literaturemodule.welfare.WelfareActivity
import com.daltedex.literaturemodule.welfare.WelfareBookActivity
import com.daltedex.literaturemodule.welfare.WelfareGameActivity
import com.daltedex.literaturemodule.welfare.festival.ActFestivalActivity
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk.AppCore
import novel.reader.book.data.BookIdProvider
import java.io.Serializable

/**
 * Kotlin creates exactly one instance of this object, and Kotlin callers reach its methods as
 * ActivityLauncher.method. The instance property and getInstance at the end return this same
 * object.
 */
object ActivityLauncher {

    /**
     * Passes bean under "category_extra". The flag test is against AppCompatActivity, not
     * Activity. So a plain Activity that is not an AppCompatActivity also gets
     * FLAG_ACTIVITY_NEW_TASK, just like an application context.
     */
    fun startStoreCategory(context: Context, bean: H5BookStoreCategory) {
        val intent = Intent(context, StoreCategorySecondaryActivity::class.java)
        intent.putExtra("category_extra", bean)
        if (context !is AppCompatActivity) {
            // Assigning flags replaces the whole flag set. That causes no loss here because the
            // intent was built one line earlier and has no flags yet. The same holds for each
            // later flags assignment in this object.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens WelfareGameActivity with no extras and uses the finish-then-start pattern that several
     * later methods repeat.
     */
    fun startWelfareGame(context: Context) {
        val intent = Intent(context, WelfareGameActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // The old instance is finished before startActivity is called, not after. A repeat call
        // therefore ends the copy the stack finds and launches a fresh one that goes through its
        // normal creation.
        if (ActivityStack.getInstance().hasActivity(WelfareGameActivity::class.java)) {
            ActivityStack.getInstance().findActivity(WelfareGameActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * HeyBeautyActivity gets the same finish-then-start handling as startWelfareGame, with no
     * extras.
     */
    fun startHeyBeauty(context: Context) {
        val intent = Intent(context, HeyBeautyActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(HeyBeautyActivity::class.java)) {
            ActivityStack.getInstance().findActivity(HeyBeautyActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Writes isReader under KEY_READER and source under KEY_SOURCE. No existing instance is
     * finished first, unlike the welfare screens above.
     */
    fun startReadingChallenge(context: Context, isReader: Boolean, source: String) {
        val intent = Intent(context, ReadingChallengeActivity::class.java)
        intent.putExtra("KEY_READER", isReader)
        intent.putExtra("KEY_SOURCE", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Reports path_video_v1 with video_id, action "click" and model = from before the screen is
     * started. The event is therefore recorded even if the start fails afterwards. For example,
     * openShortsVideo(ctx, 42, "feed") reports video_id 42 and model "feed", then passes
     * ShortsPlayEntrance(42, fromModel = "feed") to startShorts.
     */
    fun openShortsVideo(context: Context, videoId: Long, from: String) {
        val map = mapOf(
            "video_id" to videoId,
            "action" to "click",
            "model" to from
        )
        com.daltedex.library.analytics.EventReporter.reportPath("path_video_v1", map)

        startShorts(context, ShortsPlayEntrance(videoId, fromModel = from))
    }

    /**
     * The entrance travels under "entrance". ShortsActivity follows finish-then-start, so a new
     * video replaces the screen the stack finds rather than opening on top of it.
     */
    fun startShorts(context: Context, entrance: ShortsPlayEntrance) {
        val intent = Intent(context, ShortsActivity::class.java)
        intent.putExtra("entrance", entrance)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(ShortsActivity::class.java)) {
            ActivityStack.getInstance().findActivity(ShortsActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Writes source under "source" and finishes the ShortTrailerActivity the stack finds before
     * starting a new one.
     */
    fun startShortTrailer(context: Context, source: String) {
        val intent = Intent(context, ShortTrailerActivity::class.java)
        intent.putExtra("source", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(ShortTrailerActivity::class.java)) {
            ActivityStack.getInstance().findActivity(ShortTrailerActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Mirrors startShortTrailer for AudioTrailerActivity, with the same "source" key and the same
     * finish-then-start order.
     */
    fun startAudioTrailer(context: Context, source: String) {
        val intent = Intent(context, AudioTrailerActivity::class.java)
        intent.putExtra("source", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(AudioTrailerActivity::class.java)) {
            ActivityStack.getInstance().findActivity(AudioTrailerActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Casting entrance to Serializable makes Kotlin pick the Serializable overload of putExtra, so
     * AudioActivity must read it back as a Serializable extra. BOOK_FROM_KEY is also written by
     * startBookDetail and startReader.
     */
    fun startAudio(context: Context, from: String, entrance: BookReadEntrance) {
        val intent = Intent(context, AudioActivity::class.java)
        intent.putExtra("entrance", entrance as Serializable)
        intent.putExtra("BOOK_FROM_KEY", from)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(AudioActivity::class.java)) {
            ActivityStack.getInstance().findActivity(AudioActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Writes autoSigned under KEY_AUTO_SIGNED. Because WelfareActivity is finished and restarted,
     * each call's autoSigned value reaches a freshly created instance.
     */
    fun startWelfare(context: Context, autoSigned: Boolean) {
        val intent = Intent(context, WelfareActivity::class.java)
        intent.putExtra("KEY_AUTO_SIGNED", autoSigned)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(WelfareActivity::class.java)) {
            ActivityStack.getInstance().findActivity(WelfareActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Writes source under "source" for VipPurchaseActivity. No existing instance is finished
     * first.
     */
    fun startVipPurchase(context: Context, source: String) {
        val intent = Intent(context, VipPurchaseActivity::class.java)
        intent.putExtra("source", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Same shape as startVipPurchase, for NoBidLandingActivity.
     */
    fun startNoBidLanding(context: Context, source: String) {
        val intent = Intent(context, NoBidLandingActivity::class.java)
        intent.putExtra("source", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * The argument types select the long, int and boolean putExtra overloads. ReadFinishActivity
     * must read them with the matching getters, because a getter of the wrong type returns its
     * default value.
     */
    fun startReadFinish(context: Context, bookId: Long, chapterId: Int, isFinished: Boolean) {
        val intent = Intent(context, ReadFinishActivity::class.java)
        intent.putExtra("bookId", bookId)
        intent.putExtra("chapterId", chapterId)
        intent.putExtra("isFinished", isFinished)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * KEY_SOURCE is always written. KEY_BOOK_ID is written only when the context itself implements
     * BookIdProvider.
     */
    fun startReadingBounty(context: Context, source: String) {
        val intent = Intent(context, ReadingBountyActivity::class.java)
        intent.putExtra("KEY_SOURCE", source)
        // The book id comes from the context's own getBookId(). When called from any other
        // context, KEY_BOOK_ID is absent and the receiver sees its default.
        if (context is BookIdProvider) {
            intent.putExtra("KEY_BOOK_ID", context.getBookId())
        }
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Posts ACTION_SHOW_YML_IN_CITY and then has ActivityStack finish every activity except the
     * home activity.
     */
    fun openYmlInCity() {
        try {
            // BroadcastCenter.getInstance() serves as the broadcast to fill: the action is set,
            // then send() posts it.
            val intent = BroadcastCenter.getInstance()
            intent.setAction("ACTION_SHOW_YML_IN_CITY")
            intent.send()
            // The home class is resolved by name at run time, not by import. The broadcast has
            // already been sent before this lookup, so a missing class skips only the finishing
            // step.
            val actionClazz = Class.forName("com.daltedex.smartdialer.home.HomeActivity")
            ActivityStack.getInstance().finishAllExcept(actionClazz)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes source under KEY_SOURCE for PurchaseActActivity. No existing instance is finished
     * first.
     */
    fun startPurchaseAct(context: Context, source: String) {
        val intent = Intent(context, PurchaseActActivity::class.java)
        intent.putExtra("KEY_SOURCE", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Packs a MainTabBean with page fixed at 1 and positionId set to subCityIndex. For example,
     * openMainTabInCity(3) sends page 1 and positionId 3 under "slide_main_bean" with action
     * ACTION_CHOOSE_TAB_IN_CITY.
     */
    fun openMainTabInCity(subCityIndex: Int) {
        val model = MainTabBean()
        model.page = 1
        model.positionId = subCityIndex

        try {
            val intent = BroadcastCenter.getInstance()
            intent.putParcelableExtra("slide_main_bean", model)
            intent.setAction("ACTION_CHOOSE_TAB_IN_CITY")
            intent.send()
            val actionClazz = Class.forName("com.daltedex.smartdialer.home.HomeActivity")
            // The finishing step matches openYmlInCity: broadcast first, then finish everything
            // but the home class, which is skipped if the class name does not resolve.
            ActivityStack.getInstance().finishAllExcept(actionClazz)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    fun startSearchCategory(context: Context, tagSelect: Int? = null, tagName: String? = null, gender: Int = 0, entrance: CategoryEntrance? = null) {
        // Returns before any intent is built when LanguageManager.isEnglishOrSpanish() is true. In
        // those languages the call has no effect.
        if (LanguageManager.isEnglishOrSpanish()) {
            return
        }

        val intent = Intent(context, SearchCategoryActivity::class.java)
        // A null tagSelect, tagName or entrance leaves its key out of the intent, while
        // extra_tag_gender is always written. For example, startSearchCategory(ctx) produces an
        // intent whose only extra is extra_tag_gender = 0.
        tagSelect?.let {
            intent.putExtra("extra_tag_select", it)
        }
        tagName?.let {
            intent.putExtra("extra_tag_name", it)
        }
        intent.putExtra("extra_tag_gender", gender)
        entrance?.let {
            intent.putExtra("extra_entrance", it)
        }
        // Like startStoreCategory, this tests for AppCompatActivity, so a plain Activity also gets
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is AppCompatActivity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    fun startWebView(context: Context, url: String, welfareCenterUrl: Boolean?, immersiveUrl: Boolean?, darkMode: Boolean?) {
        val intent = Intent(context, CTWebViewActivity::class.java)
        intent.putExtra("webview_url", url)
        // Each nullable Boolean is written only when it is non-null. Passing null leaves the key
        // out, so CTWebViewActivity falls back to its own default, which is not the same as
        // receiving an explicit false.
        welfareCenterUrl?.let { intent.putExtra("welfare_center_url", it) }
        immersiveUrl?.let { intent.putExtra("immersive_url", it) }
        darkMode?.let { intent.putExtra("dark_mode", it) }
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Uses the same "webview_url" key as startWebView but targets NativeWebViewActivity, and it
     * has no optional flags.
     */
    fun startNativeWebView(context: Context, url: String) {
        val intent = Intent(context, NativeWebViewActivity::class.java)
        intent.putExtra("webview_url", url)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Only entrance.url is forwarded, as "webview_url" to CTWebViewActivity. The result equals
     * startWebView(context, entrance.url, null, null, null).
     */
    fun startBannerWeb(context: Context, entrance: BannerWebEntrance) {
        val intent = Intent(context, CTWebViewActivity::class.java)
        intent.putExtra("webview_url", entrance.url)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Writes source under "source" for ActFestivalActivity. No existing instance is finished
     * first.
     */
    fun startActFestival(context: Context, source: String) {
        val intent = Intent(context, ActFestivalActivity::class.java)
        intent.putExtra("source", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * The putExtra overload is chosen by BookListEntrance's declared type, and BookListActivity
     * must read "entrance" back with the matching getter.
     */
    fun startBookList(context: Context, entrance: BookListEntrance) {
        val intent = Intent(context, BookListActivity::class.java)
        intent.putExtra("entrance", entrance)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * from defaults to an empty string, so BOOK_FROM_KEY is always present and is empty when the
     * caller gives no source.
     */
    fun startBookDetail(context: Context, entrance: BookDetailEntrance, from: String = "") {
        val intent = Intent(context, BookDetailActivity::class.java)
        intent.putExtra("entrance", entrance as Serializable)
        intent.putExtra("BOOK_FROM_KEY", from)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * All three values are written without a null check. A null argument is stored under its key
     * as a null value rather than being left out.
     */
    fun startAuthorPage(context: Context, authorName: String?, authorId: String?, bookId: Long?) {
        val intent = Intent(context, AuthorPageActivity::class.java)
        intent.putExtra("author_name", authorName)
        intent.putExtra("author_id", authorId)
        intent.putExtra("book_id", bookId)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    // No-op: nothing is opened for these arguments.
    fun noOpStart(context: Context, gender: Int, rank: String? = "", from: Int? = 0, bookStoreType: Int? = -1, category: Int? = 0) {
    }

    /**
     * The entrance is cast to a nullable Serializable, so a null entrance is written as a null
     * "entrance" extra. is_from_third_party and BOOK_FROM_KEY are always written.
     */
    fun startReader(context: Context, entrance: BookReadEntrance?, from: String = "", isFromThirdParty: Boolean? = false) {
        val intent = Intent(context, ReaderActivity::class.java)
        intent.putExtra("entrance", entrance as Serializable?)
        intent.putExtra("is_from_third_party", isFromThirdParty)
        intent.putExtra("BOOK_FROM_KEY", from)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // When EzUtil.isPermanentlyEnabled() is true, ReadTraceManager.keepLatestBook() runs
        // first. Then finishExcessActivities is called twice, once with ReaderActivity as the
        // third argument and once with BookDetailActivity as the second, each with limit 1. All of
        // this happens before the single-reader check below.
        if (EzUtil.isPermanentlyEnabled()) {
            ReadTraceManager.keepLatestBook()
            ActivityStack.getInstance().finishExcessActivities(1, null, ReaderActivity::class.java)
            ActivityStack.getInstance().finishExcessActivities(1, BookDetailActivity::class.java, null)
        }
        // Any ReaderActivity the stack still finds is finished before the new one starts. The
        // reader therefore follows the same finish-then-start rule as shorts and audio.
        if (ActivityStack.getInstance().hasActivity(ReaderActivity::class.java)) {
            ActivityStack.getInstance().findActivity(ReaderActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Writes bookId under key_book_id as a long extra for OffShelfActivity.
     */
    fun startOffShelf(context: Context, bookId: Long) {
        val intent = Intent(context, OffShelfActivity::class.java)
        intent.putExtra("key_book_id", bookId)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Sends no broadcast and does not start the home activity. It only finishes every other
     * activity, and it does nothing beyond printing a trace if the class name fails to resolve.
     */
    fun openHomeActivity() {
        try {
            val actionClazz = Class.forName("com.daltedex.smartdialer.home.HomeActivity")
            ActivityStack.getInstance().finishAllExcept(actionClazz)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends slideIndex as an int under "slide" with ACTION_CHOOSE_TAB, then finishes everything
     * but the home class. Both startSearch and launchMainTab rely on this method.
     */
    fun openHomeTabSlide(slideIndex: Int) {
        try {
            val intent = BroadcastCenter.getInstance()
            intent.putIntExtra("slide", slideIndex)
            intent.setAction("ACTION_CHOOSE_TAB")
            intent.send()
            val actionClazz = Class.forName("com.daltedex.smartdialer.home.HomeActivity")
            ActivityStack.getInstance().finishAllExcept(actionClazz)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    fun startSearch(context: Context, source: String, hint: String? = null, initialKeyword: String? = null, referrer: String? = null, model: NtuSearchModel? = null) {
        // The search-entry event is reported with source before any branching, so it is recorded
        // whichever screen ends up shown.
        EventReporter.reportValue("path_search_entrance_click", "source", source)
        // The search arguments go to SearchTabFragment's companion, not into an intent. They must
        // therefore be set before either branch runs. Every call passes all five values, nulls
        // included, followed by setFromArguments(true).
        SearchTabFragment.Companion.setSource(source)
        SearchTabFragment.Companion.setReferrer(referrer)
        SearchTabFragment.Companion.setSearchModel(model)
        SearchTabFragment.Companion.setHint(hint)
        SearchTabFragment.Companion.setInitialKeyword(initialKeyword)
        SearchTabFragment.Companion.setFromArguments(true)
        // The home slide is used only when all three conditions hold: isHighSkuGuideEligible() is
        // true, shorts are disabled, and ActFestivalDelegate.isActValid is false. For example, an
        // eligible user with shorts enabled gets SearchActivity instead. On the home branch the
        // passed context is not used.
        if (EzUtil.isHighSkuGuideEligible() && !ShortsHelper.isShortsEnabled() && !ActFestivalDelegate.isActValid) {
            openHomeTabSlide(7)
        } else {
            val intent = Intent(context, SearchActivity::class.java)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    /**
     * compat is optional; when given, its bundle carries the start options.
     */
    fun startBookCoinDetail(context: Context, compat: ActivityOptionsCompat? = null) {
        val intent = Intent(context, BookCoinDetailActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // let returns Unit, which is non-null, so the elvis branch runs only when compat is null.
        // For example, with compat present the bundle overload runs once; with compat null the
        // plain start runs once. Each call starts the screen exactly once.
        compat?.let { context.startActivity(intent, it.toBundle()) } ?: context.startActivity(intent)
    }

    /**
     * Opens StoreNewArrivalsActivity with no extras; startNewArrivals forwards here.
     */
    fun startStoreNewArrivals(context: Context) {
        val intent = Intent(context, StoreNewArrivalsActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Passes bean under "gender_extra" and, like startStoreCategory, tests for AppCompatActivity
     * when deciding on FLAG_ACTIVITY_NEW_TASK.
     */
    fun startStoreSecondary(context: Context, bean: H5BookStoreRank) {
        val intent = Intent(context, StoreSecondaryActivity::class.java)
        intent.putExtra("gender_extra", bean)
        if (context !is AppCompatActivity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Writes from as an int under key_reading_interest_from, which the receiver must read with the
     * int getter.
     */
    fun startReadingInterest(context: Context, from: Int) {
        val intent = Intent(context, ReadingInterestActivity::class.java)
        intent.putExtra("key_reading_interest_from", from)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens ChoiceActivity with no extras. No existing instance is finished first.
     */
    fun startChoice(context: Context) {
        val intent = Intent(context, ChoiceActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * ReaderPreviewActivity uses finish-then-start: the instance the stack finds is finished
     * before a new one is started.
     */
    fun startReaderPreview(context: Context) {
        val intent = Intent(context, ReaderPreviewActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(ReaderPreviewActivity::class.java)) {
            ActivityStack.getInstance().findActivity(ReaderPreviewActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * The list goes in as a string ArrayList under extra_tag_list. isSearch defaults to false and,
     * like source, is always written.
     */
    fun startBookCategory(context: Context, list: ArrayList<String>, source: String, isSearch: Boolean = false) {
        val intent = Intent(context, BookCategoryActivity::class.java)
        intent.putStringArrayListExtra("extra_tag_list", list)
        intent.putExtra("extra_tag_source", source)
        intent.putExtra("extra_tag_search", isSearch)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    fun startBookStoreRanking(context: Context, rank: H5BookStoreRank?) {
        // The gender falls back to UserInfoManager.getGender() when rank is null or rank.gender is
        // -1, and the fallback is evaluated only in those cases. For example, a rank with gender 1
        // passes 1, while a rank with gender -1 passes the user's stored gender. rank.rank goes in
        // as the rank argument, and the remaining parameters take their defaults.
        noOpStart(context, rank?.gender.takeIf { rank?.gender != -1 } ?: UserInfoManager.getGender(),
                rank?.rank)
    }

    /**
     * Opens FeedbackHelpAdFreeCardActivity with no extras.
     */
    fun startFeedbackHelpAdFreeCard(context: Context) {
        val intent = Intent(context, FeedbackHelpAdFreeCardActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens FeedbackHelpCoinsActivity with no extras.
     */
    fun startFeedbackHelpCoins(context: Context) {
        val intent = Intent(context, FeedbackHelpCoinsActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * positionId is stored under the key "coins", and LoginGuideActivity has to read it from that
     * key. source goes under "source".
     */
    fun startLoginGuide(context: Context, source: String, positionId: Int) {
        val intent = Intent(context, LoginGuideActivity::class.java)
        intent.putExtra("source", source)
        intent.putExtra("coins", positionId)

        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Writes source under "source" for LoginSubsGuideActivity.
     */
    fun startLoginSubsGuide(context: Context, source: String) {
        val intent = Intent(context, LoginSubsGuideActivity::class.java)
        intent.putExtra("source", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Writes source under "source" for LoginActivity. No existing instance is finished first.
     */
    fun startLogin(context: Context, source: String) {
        val intent = Intent(context, LoginActivity::class.java)
        intent.putExtra("source", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * The idf_source query value comes from the application context, not the passed context.
     * Utils.getIdentifier is evaluated at every call.
     */
    fun openJoyLanding(context: Context) {
        // Builds an implicit ACTION_VIEW intent from a custom-scheme URI, with the identifier
        // inserted into the query as is. The system picks the handling activity. If none matches,
        // startActivity throws ActivityNotFoundException, which this method does not catch.
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("bookapp://bookapp.example/launcher?page=joy_landing&idf_source=${Utils.getIdentifier(AppCore.getAppContext())}"))
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens FeedbackHelpSubsAdFreeCardActivity with no extras.
     */
    fun startFeedbackHelpSubsAdFreeCard(context: Context) {
        val intent = Intent(context, FeedbackHelpSubsAdFreeCardActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens FeedbackNewActivity with no extras.
     */
    fun startFeedbackNew(context: Context) {
        val intent = Intent(context, FeedbackNewActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens AboutActivity with no extras.
     */
    fun startAbout(context: Context) {
        val intent = Intent(context, AboutActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens SettingsNewActivity with no extras.
     */
    fun startSettingsNew(context: Context) {
        val intent = Intent(context, SettingsNewActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens ReadingRecordActivity with no extras.
     */
    fun startReadingRecord(context: Context) {
        val intent = Intent(context, ReadingRecordActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * The target class is chosen on each call from ReadingActDelegate.isReadingActV2Display().
     * Both possible screens receive source under KEY_SOURCE, so both must read that key.
     */
    fun startReadingActivity(context: Context, source: String) {
        // an act with term gifts has its own page, where the gifts are claimed
        val intent = Intent(context, if (ReadingActDelegate.isReadingActV2Display()) ReadingActV2Activity::class.java else ReadingActActivity::class.java)
        intent.putExtra("KEY_SOURCE", source)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * entrance is written even when it is null, so ShelfEditActivity may find an "entrance" key
     * with no value.
     */
    fun startShelfEdit(context: Context, entrance: ShelfEditEntrance?) {
        val intent = Intent(context, ShelfEditActivity::class.java)
        intent.putExtra("entrance", entrance)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * MergeGameActivity uses finish-then-start: the instance the stack finds is finished before
     * the new one starts.
     */
    fun startMergeGame(context: Context) {
        val intent = Intent(context, MergeGameActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(MergeGameActivity::class.java)) {
            ActivityStack.getInstance().findActivity(MergeGameActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /**
     * Writes entrance under "entrance"; the overload follows ReadFeedbackEntrance's declared type.
     */
    fun startReadFeedback(context: Context, entrance: ReadFeedbackEntrance) {
        val intent = Intent(context, ReadFeedbackActivity::class.java)
        intent.putExtra("entrance", entrance)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * Opens UserReportActivity with no extras.
     */
    fun startUserReport(context: Context) {
        val intent = Intent(context, UserReportActivity::class.java)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    /**
     * task is written under extra_task. Because the existing WelfareBookActivity is finished
     * first, a call with a different task reaches a newly created screen.
     */
    fun startWelfareBook(context: Context, task: String) {
        val intent = Intent(context, WelfareBookActivity::class.java)
        intent.putExtra("extra_task", task)
        if (context !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        if (ActivityStack.getInstance().hasActivity(WelfareBookActivity::class.java)) {
            ActivityStack.getInstance().findActivity(WelfareBookActivity::class.java).finish()
        }
        context.startActivity(intent)
    }

    /** Callers written against a singleton accessor reach the object through this. */
    val instance: ActivityLauncher
        @JvmName("instanceValue") get() = this

    @JvmStatic
    fun getInstance(): ActivityLauncher = this

    /** Same as [startReader]. */
    fun startReaderActivity(context: Context, entrance: BookReadEntrance?, from: String = "") = startReader(context, entrance, from)

    /** Same as [startStoreNewArrivals]. */
    fun startNewArrivals(context: Context) = startStoreNewArrivals(context)

    /** The ranking [rankTitle] for readers of [gender]; [rankLabelId] names the list the book ranks in. */
    fun startBookRank(context: Context, gender: Int, rankTitle: String?, rankLabelId: Int) =
        noOpStart(context, gender, rankTitle, category = rankLabelId)

    /** The home screen at tab [index] (same as [openHomeTabSlide]). */
    fun launchMainTab(index: Int) = openHomeTabSlide(index)
}
