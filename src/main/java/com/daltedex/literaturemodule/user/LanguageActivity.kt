/*
 * Lets the user pick one of four display languages, shown by a visible check image, and then
 * applies the choice by resetting module state and restarting the home screen. initData marks the
 * language active on entry as the original choice. onClick and selectView move the mark, and save
 * is enabled only while the choice differs from the original. checkAndSave decides whether the
 * shelf must be synced first. synShelfAndChange runs an Rx chain that alternates between io and
 * main threads and records its progress in syncStep, so its error handler knows whether the switch
 * was already applied before going home.
 */
package com.daltedex.literaturemodule.user

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.core2.GlobalConfig
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.net.model.ActionResult as Empty
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.LanguageType
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.book.shelf.ShelfUploadBean
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.NetHandler
import com.daltedex.literaturemodule.search.SearchHistoryStore
import com.daltedex.literaturemodule.splash.SplashBookDelegate
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.act_language_choose.*

class LanguageActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract, View.OnClickListener {

    // The check image hidden by the latest selectView call; it holds the prior selection only
    // until the next call.
    private var previousView: ImageView? = null
    // The check image now shown; checkAndSave and initJoinPoints map it back to a language by
    // comparing its identity with choose_0 to choose_3.
    private var selectedView: ImageView? = null
    // The check image of the language active when the page opened; comparing against it decides
    // whether save is enabled and whether anything needs applying.
    private var originalView: ImageView? = null
    // Usage string of the starting language, captured in initData and reported as language_before;
    // it is empty when LanguageManager has no current type.
    private var languageBefore = ""
    // Progress marker of the synShelfAndChange chain, from 0 before the first stage up to 4 after
    // the last; it is written on io and main threads and read in onError.
    private var syncStep = 0

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_language_choose
    }

    override fun initViews() {
        iv_back.setOnClickListener { finish() }
        // A repeated tap inside the checker's window is dropped, so checkAndSave and its sync
        // cannot start twice.
        tv_save.setOnClickListener { view ->
            if (DoubleClickChecker.isDoubleClick(1000L, view)) {
                return@setOnClickListener
            }
            checkAndSave()
        }

    }


    override fun initData() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        val currentLang = LanguageManager.currentLanguageType
        // Any other language type, including null, falls back to choose_2, so the page always
        // starts with one mark.
        originalView = when (currentLang) {
            LanguageType.TRADITIONAL_CHINESE -> choose_0
            LanguageType.SIMPLE_CHINESE -> choose_1
            LanguageType.ENGLISH -> choose_2
            LanguageType.SPANISH -> choose_3
            else -> choose_2
        }
        // selectedView is still null here, so only originalView becomes visible and save starts
        // disabled.
        selectView(originalView!!)
        language_0.setOnClickListener(this)
        language_1.setOnClickListener(this)
        language_2.setOnClickListener(this)
        language_3.setOnClickListener(this)
        languageBefore = (LanguageManager.currentLanguageType?.usage ?: "")
        EventReporter.recordUsage("switch_language_page_show")
    }

    override fun onClick(view: View?) {
        if (DoubleClickChecker.isDoubleClick(500L, view)) {
            return
        }
        when (view?.id) {
            // Tapping the row that is already marked returns without calling selectView, so the
            // save button state is left as it is.
            R.id.language_0 -> {
                if (selectedView == choose_0) return
                selectView(choose_0)
            }
            R.id.language_1 -> {
                if (selectedView == choose_1) return
                selectView(choose_1)
            }
            R.id.language_2 -> {
                if (selectedView == choose_2) return
                selectView(choose_2)
            }
            R.id.language_3 -> {
                if (selectedView == choose_3) return
                selectView(choose_3)
            }
        }
    }

    private fun selectView(view: ImageView) {
        previousView = selectedView
        selectedView = view
        // Hiding comes before showing, so reselecting the same view still ends visible.
        previousView?.visibility = View.GONE
        selectedView?.visibility = View.VISIBLE
        // Returning to the original language disables save again; for example, choose_1 to
        // choose_2 and back to choose_1 greys the button out.
        if (originalView == selectedView) {
            tv_save.isEnabled = false
            tv_save.setTextColor(ContextCompat.getColor(this, R.color.grey_500))
        } else {
            tv_save.isEnabled = true
            tv_save.setTextColor(ContextCompat.getColor(this, R.color.app_main_color))
        }
    }

    private fun checkAndSave() {
        if (originalView == selectedView) {
            finish()
        } else {
            // 在中文与英文/西班牙文之间切换时，先同步书架再切换语言
            val isOriginalTrad = originalView == choose_2 || originalView == choose_3

            // For example, choose_1 to choose_2 makes the two flags differ and triggers the shelf
            // sync, while choose_2 to choose_3 applies the change directly.
            val isChangedTrad = selectedView == choose_2 || selectedView == choose_3

            if (isOriginalTrad != isChangedTrad) {
                synShelfAndChange()
            } else {
                initJoinPoints()
                startHomeActivity()
            }

        }
    }

    // Resets player, serial, splash, billing and welfare state, then sets
    // CampaignConfig.languageType to a label for the selected view, using lang2 if none matches.
    // It reports the before and after usage strings, with languageAfter read from LanguageManager
    // at call time.
    private fun initJoinPoints() {
        VirtualSerialManager.stop()
        AudioManager.releasePlayer(true)
        SplashBookDelegate.resetSplashBook()
        GlobalConfig.instance.setLogEnabled(true)
        SearchHistoryStore.getSearchHistory()
        JLBillingDataHandler.getInstance().reset()
        WelfareManager.reset()
        val label = when (selectedView) {
            choose_0 -> "lang0"
            choose_1 -> "lang1"
            choose_2 -> "lang2"
            choose_3 -> "lang3"
            else -> "lang2"
        }
        CampaignConfig.languageType = label

        val languageAfter = (LanguageManager.currentLanguageType?.usage ?: "")
        EventReporter.reportPath("switch_language_page_switch", mapOf("language_before" to languageBefore, "language_after" to languageAfter))
    }

    private fun synShelfAndChange() {
        showLoading()
        syncStep = 0
        // Stage 1 runs on io and uploads the downloaded books as shelf entries; with no books it
        // emits an empty result, so an empty shelf still continues the chain.
        Observable.just("")
                .observeOn(Schedulers.io())
                .flatMap {
                    syncStep = 1
                    val books = BookRepository.getInstance().getDownloadedBooks()
                    val shelfList = arrayListOf<ShelfUploadBean>()
                    for (book: Book in books) {
                        // A missing addShelfType is sent as "0".
                        val shelfBean = ShelfUploadBean(book.bookId, book.bookDBExtra?.ntuSrc, book.bookDBExtra?.addShelfType?.toString()
                                ?: "0")
                        shelfList.add(shelfBean)
                    }
                    if (shelfList.isEmpty()) {
                        Observable.just(Empty())
                    } else {
                        NetHandler.Inst.uploadShelfBooks(shelfList)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Stage 2 runs on the main thread: it clears shelfed on every downloaded book
                    // and applies the reset through initJoinPoints. From this stage on, the error
                    // handler treats the switch as applied.
                    syncStep = 2
                    val books = BookRepository.getInstance().getDownloadedBooks()
                    books.forEach {
                        it.shelfed = false
                    }
                    if (books.isNotEmpty()) {
                        BookRepository.getInstance().saveBooks(books)
                    }
                    initJoinPoints()
                }
                .observeOn(Schedulers.io())
                .flatMap({
                    // Stage 3 fetches the recommended books on io.
                    syncStep = 3
                    NetHandler.Inst.fetchRecommendBooks()
                })
                .map {
                    syncStep = 4
                    val books = mutableListOf<Book>()
                    it.books.forEach {
                        // Each recommended book reuses the stored record when one exists with that
                        // id, keeping its local data, and is marked shelfed.
                        val dbBook = BookRepository.getInstance().getBookById(it.bookId)
                        val item = dbBook ?: it
                        item.shelfed = true
                        books.add(item)
                    }
                    if (books.isNotEmpty()) {
                        BookRepository.getInstance().saveBooks(books)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .compose(LifecycleTransformers.bindUntilDestroy<Unit>(this))
                .subscribeEx {
                    onSuccess {
                        startHomeActivity()
                    }
                    onError {
                        // A failure before stage 2 leaves the language unchanged: loading is
                        // dismissed and a toast shown so the user can retry. A failure at stage 2
                        // or 3 sets book_shelf_syn_ready to false and still goes home; a failure
                        // at stage 4 goes home without touching that flag.
                        if (syncStep >= 2) {
                            if (syncStep < 4) {
                                PrefsManager.getInstance().putBoolean("book_shelf_syn_ready", false)
                            }
                            startHomeActivity()
                        } else {
                            dismissLoading()
                            ToastUtils.show(R.string.joy_refresh_011)
                        }
                    }
                }
    }

    private fun startHomeActivity() {
        // The context is wrapped before every activity is finished. The home activity is looked up
        // by class name, so Class.forName throws if that class cannot be loaded.
        LanguageManager.wrapContext(this)
        ActivityStack.getInstance().finishAll()
        startActivity(Intent(this, Class.forName("com.daltedex.smartdialer.home.HomeActivity")))
    }
}
