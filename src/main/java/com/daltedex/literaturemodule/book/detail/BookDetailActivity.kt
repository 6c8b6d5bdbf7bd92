/*
 * A screen that hosts a book's detail page. onBundleReady takes the entrance and the source key
 * from the intent and closes the screen when the entrance is missing; initViews hands the entrance
 * to the presenter and starts loading; initData opens the "to_bookdetail" page track. The
 * presenter reports back through showBookDetail, which sets the title and share icon, reconciles
 * the book id and ntu model, creates the detail fragment once and can add the book to the shelf,
 * or through showDetailLoading, which swaps in an ErrorFragment. onNewIntent resets the fragment
 * and reloads with the new entrance. Download callbacks switch the download icon and percent
 * views.
 */
package com.daltedex.literaturemodule.book.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.account.Account2
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.SmartTitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.appendDataLoadType
import com.daltedex.literaturemodule.book.detail.contract.BookDetailView
import com.daltedex.literaturemodule.book.detail.contract.BookDetailPresenter as IBookDetailPresenter
import com.daltedex.literaturemodule.book.share.BookDetailShareDialog
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.commercial.util.EndRecommendExpUtil
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils

class BookDetailActivity : BaseMvpFragmentActivity<IBookDetailPresenter>(), BookDetailView,
    DownloadStatusListener, PageListener {
    /**
     * Starts as the entrance's id and is replaced by the id from the result when that id is
     * positive.
     */
    private var bookId: Long = 0
    /**
     * When true, every showBookDetail call adds the book to the shelf, not just the first.
     */
    private var autoAddShelf = false
    private var bookFromKey: String? = null
    private var entrance: BookDetailEntrance? = null
    private var bookDetailResult: BookDetailResult? = null
    /**
     * A non-null value means the fragment is already shown, so later results don't rebuild it;
     * onNewIntent clears it to force a rebuild.
     */
    private var detailFragment: BookDetailFragment? = null

    /**
     * Starts as an empty model, so it is never null before a detail result arrives.
     */
    private var ntuModel: NtuModel = NtuModelBuilder.createEmpty()

    override fun getPresenterClass(): Class<BookDetailPresenter> {
        return BookDetailPresenter::class.java
    }

    companion object {
    }

    /**
     * Without a serializable entrance, skipInit is set and the activity finishes; otherwise the
     * shelf flag and book id are copied from the entrance.
     */
    override fun onBundleReady(bundle: Bundle?) {
        bookFromKey = intent.getStringExtra("BOOK_FROM_KEY")
        entrance = intent.getSerializableExtra("entrance") as? BookDetailEntrance
        if (entrance == null) {
            skipInit = true
            finish()
        }
        entrance?.run {
            autoAddShelf = entrance!!.isAutoAddShelf
            bookId = entrance!!.bookId
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_book_detail
    }

    /**
     * Stage 0 shows the not-downloaded icon, 1 shows the percent text, and 2 shows the downloaded
     * icon; any other stage leaves the views unchanged. For example, stage 1 with process "45"
     * shows "45%".
     */
    override fun onDownloadStatusChange(stage: Int, process: String) {
        when (stage) {
            0 -> {
                (findCachedView(R.id.iv_download) as AppCompatImageView?)?.setImageResource(R.drawable.icon_detail_download)
                (findCachedView(R.id.iv_download) as AppCompatImageView?)?.visibility = View.VISIBLE
                (findCachedView(R.id.tv_download_percent) as TextView?)?.visibility = View.GONE
                (findCachedView(R.id.tv_downloading) as TextView?)?.visibility = View.GONE
            }
            1 -> {//下载中
                (findCachedView(R.id.iv_download) as AppCompatImageView?)?.visibility = View.GONE
                (findCachedView(R.id.tv_download_percent) as TextView?)?.text = "$process%"
                (findCachedView(R.id.tv_download_percent) as TextView?)?.visibility = View.VISIBLE
                (findCachedView(R.id.tv_downloading) as TextView?)?.visibility = View.VISIBLE
            }
            2 -> {//下载完成
                (findCachedView(R.id.iv_download) as AppCompatImageView?)?.setImageResource(R.drawable.icon_detail_downloaded)
                (findCachedView(R.id.iv_download) as AppCompatImageView?)?.visibility = View.VISIBLE
                (findCachedView(R.id.tv_download_percent) as TextView?)?.visibility = View.GONE
                (findCachedView(R.id.tv_downloading) as TextView?)?.visibility = View.GONE
            }
        }
    }

    /**
     * The value is passed straight to the title bar's alpha update.
     */
    override fun onDownloadProgress(process: Int) {
        (findCachedView(R.id.smartTitleBar) as SmartTitleBar).updateTitleAlpha(process)
    }

    /**
     * Closes the API track as failed, then shows an ErrorFragment built with this activity, which
     * is its PageListener; onPageResumed reloads through the presenter.
     */
    override fun showDetailLoading() {
        PageTracker.endApiTrack("to_bookdetail", false)
        dismissLoading()
        showFragment(ErrorFragment.newInstance(this))
        PageTracker.endPageTrack("to_bookdetail");
    }

    /**
     * The presenter gets the entrance and loads only when one exists; with no entrance, no request
     * is made.
     */
    override fun initViews() {
        entrance?.let {
            presenter?.apply {
                setEntrance(it)
                loadData()
            }
        }

        entrance?.let {
            // The notification-click event is only reported for this entrance source; "login" is
            // sent as the string "true" or "false".
            if (it.from == "notification") {
                EventReporter.reportPath(
                    "path_set_notification_click", mapOf(
                        "read_status" to "read",
                        "bookid" to it.bookId,
                        "login" to if (Account2.isLoggedIn()) "true" else "false"
                    )
                )
            }
        }
    }

    /**
     * At this point bookId is still the entrance's value, so the tracked id may differ from the
     * one the server later returns.
     */
    override fun initData() {
        val params = EventParams()
        params.appendDataLoadType("online")
        params.putParam("bookid", bookId)

        // This page track is closed in showBookDetail or in showDetailLoading.
        PageTracker.startPageTrack("to_bookdetail", params);
        StatusBarUtil.setStatusBarColor(this, 0, null)
        (findCachedView(R.id.smartTitleBar) as SmartTitleBar).initTitleBar(this)
    }

    override fun onBackPressed() {
        doFinish()
    }

    /**
     * Only the entrance is replaced here; bookId and autoAddShelf keep the values from the first
     * intent until showBookDetail overwrites bookId.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        entrance = intent?.getSerializableExtra("entrance") as? BookDetailEntrance
        if (entrance == null) {
            finish()
        }
        entrance?.run {
            // Clearing the fragment makes the next showBookDetail build a new one for the new
            // book.
            detailFragment = null
            presenter?.apply {
                setEntrance(entrance!!)
                loadData()
            }
        }
    }

    /**
     * The end icon opens the share dialog only after a result has loaded; any other view click
     * exits through doFinish.
     */
    override fun onViewClick(v: View) {
        if (v.id == R.id.stbEndIcon) {
            EventReporter.reportValue("path_book_detail_share_click", "bookid", bookId)
            bookDetailResult?.bookDetail?.let {
                BookDetailShareDialog.show(
                    supportFragmentManager,
                    it,
                    0,
                    1
                )
            }
        } else {
            doFinish()
        }
    }

    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    /**
     * Called from an attached page, such as the ErrorFragment, to retry loading.
     */
    override fun onPageResumed() {
        presenter?.loadData()
    }

    override fun showBookDetail(bookDetail: BookDetailResult) {
        PageTracker.endApiTrack("to_bookdetail", true)
        (findCachedView(R.id.smartTitleBar) as SmartTitleBar).setTitleText(bookDetail.bookDetail?.bookTitle)
        bookDetail.bookDetail?.shareUrl?.let {
            // The share icon is only set when the share URL is not blank and the language is
            // English; otherwise no end icon is added here.
            if (it.isNotBlank()&&LanguageManager.isEnglish()){
                (findCachedView(R.id.smartTitleBar) as SmartTitleBar).setEndIcon(R.drawable.ic_detail_share_white, R.drawable.ic_detail_share_black, this);
            }
        }
        this.bookDetailResult = bookDetail

        // For example, if the server returns bookId 0 and the entrance gave 123, 123 is written
        // into the result; if the server returns 456, the activity adopts 456.
        val bookDetailId = bookDetail?.bookDetail?.bookId ?: 0L
        if (bookDetailId > 0) {
            this.bookId = bookDetailId
        } else {
            bookDetail!!.bookDetail?.bookId = this.bookId
        }

        // The result's model is used, but the entrance's cpkg, when present, overrides it.
        this.ntuModel = bookDetail?.bookDetail?.ntuModel ?: NtuModelBuilder.createEmpty()
        entrance?.ntuModel?.cpkg?.let {
            this.ntuModel.cpkg = it
        }

        if (detailFragment == null) {
            // These values are copied from the entrance into the result before the fragment is
            // created, so the fragment sees them; missing values become "" and the audio flag
            // becomes false.
            bookDetail?.bookDetail?.showRecId = entrance?.showRecId ?: ""
            bookDetail?.bookDetail?.showShortComment = entrance?.showShortComment ?: ""
            var needPlayAudio = entrance?.showAudioAction ?: false
            detailFragment =
                BookDetailFragment.create(bookDetail, needPlayAudio,this)
            showFragment(detailFragment!!)
            dismissLoading()
        }
        if (autoAddShelf) {
            // The ntu model passed here already carries the entrance's cpkg override.
            bookDetail.bookDetail?.let { BookShelfManager.addShelf(it, ntuModel, true) }
        }

        PageTracker.endPageTrack("to_bookdetail");
    }

    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.act_book_detail_container, fragment)
    }

    /**
     * A third-party entrance first opens home tab 0. The actual finish is deferred to
     * EndRecommendExpUtil's callback, so the screen closes only when that callback runs.
     */
    private fun doFinish() {
        entrance?.let {
            if (it.isFromThirdParty) {
                ActivityLauncher.openHomeTabSlide(0)
            }
        }
        EndRecommendExpUtil.onDetailFinish(bookFromKey,this){
            finish()
        }
    }

    /**
     * No top space is applied for the cutout.
     */
    override fun setTopSpaceWithCutout(statusView: View?) {}

    /**
     * A stored null counts as absent for getOrPut, so a view that isn't found is looked up again
     * next time.
     */
    fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id)
        }
    }

    /**
     * Although declared last, this is initialised during construction, before any view lookups
     * happen.
     */
    private val viewCache = mutableMapOf<Int, View?>()
}
