/*
 * Shows a list of recommended audio books and tracks the page's clicks. initViews shows a spinner
 * and asks AudioApi for the list. bookListCallback then either fills the adapter or puts an
 * ErrorFragment in errorContainer. That fragment gets this activity as its PageListener, so its
 * onPageResumed call runs initViews and fetches again. The activity registers as a bookshelf
 * listener in initData and unregisters in onDestroy, so onBookAdded can mark the added book as
 * shelfed and redraw its row.
 */
package com.daltedex.literaturemodule.audio

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.adapter.AudioTrailerAdapter
import com.daltedex.literaturemodule.audio.net.AudioApi
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.shorts.dialog.ShortTrailerFeedbackDialog
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.activity_audio_trailer.*

class AudioTrailerActivity : BaseMvpFragmentActivity<MvpBinder>(), PageListener, IBookShelfListener {

    // Empty until onBundleReady copies the "source" extra. It is sent with every analytics event
    // and passed to the adapter and the feedback dialog.
    private var source = ""
    // Built on first access with the value source has then, so later changes to source do not
    // reach the adapter.
    private val adapter by lazy {
        AudioTrailerAdapter(source)
    }

    // Reports one click event tagged with the page source and an action label such as "back" or
    // "feedback".
    private fun trackClick(action: String) {
        EventReporter.reportPath(
            "listen_recommend_page_click", mapOf(
                "source" to source,
                "action" to action
            )
        )
    }

    // A null list and an empty list both lead to the error page. The spinner is dismissed first,
    // so it is cleared on either path.
    private val bookListCallback: (List<Book>?) -> Unit = { books ->
        dismissLoading()
        if (books == null || books.isEmpty()) {
            errorContainer.visibility = View.VISIBLE
            FragmentUtils.replaceFragment(supportFragmentManager, R.id.errorContainer, ErrorFragment.Factory.newInstance(this))
        } else {
            errorContainer.visibility = View.GONE
            adapter.setNewData(books)
        }
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId() = R.layout.activity_audio_trailer

    // Also reached from onPageResumed, so every call shows the spinner again and starts a new
    // fetch.
    override fun initViews() {
        showLoading()
        AudioApi.fetchAudioTrailer(bookListCallback)
    }

    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    override fun setTopSpaceWithCutout(v: View?) {
    }

    override fun initData() {
        StatusBarUtil.setTranslucent(this, 0, null)
        smartTitleBar.initTitleBar(this)

        // Only the new vertical offset is used, so the title's alpha tracks the current scroll
        // position.
        scrollView.setOnScrollChangeListener { _: androidx.core.widget.NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            smartTitleBar.updateTitleAlpha(scrollY)
        }

        tv_feedback?.run {
            // OR keeps the existing paint flags and adds the underline.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(this@AudioTrailerActivity)
        }
        rv_trailers?.setHasFixedSize(true)
        rv_trailers?.run {
            layoutManager = LinearLayoutManager(this@AudioTrailerActivity)
        }
        rv_trailers?.run {
            // With no item animator, the notifyItemChanged call in onBookAdded redraws the row
            // without a change animation.
            itemAnimator = null
        }
        rv_trailers?.run {
            adapter = this@AudioTrailerActivity.adapter
        }
        BookShelfManager.addListener(this, this)
        EventReporter.reportValue("listen_recommend_page_show","source", source)
    }

    override fun onClick(v: View?) {
        // Clicks that DoubleClickChecker reports as repeats within 1000 ms are dropped before the
        // id is checked.
        if (!DoubleClickChecker.isDoubleClick(1000L, v)) {
            when (v?.id) {
                R.id.stbBack -> {
                    trackClick("back")
                    finish()
                }
                R.id.tv_feedback -> {
                    trackClick("feedback")
                    ShortTrailerFeedbackDialog.Launcher.showDialog(supportFragmentManager,true, source)
                }
            }
        }
    }

    override fun onBooksRemoved(bookIds: List<Long>) {
        super.onBooksRemoved(bookIds)
    }

    override fun onEditModeChanged(editable: Boolean) {
        super.onEditModeChanged(editable)
    }

    // Matches on oldBookId, not newBookId. If no item matches, pos stays -1, so no row is
    // refreshed and no toast is shown.
    override fun onBookAdded(oldBookId: Long, newBookId: Long) {
        var pos = -1
        this.adapter.data.forEachIndexed { index, any ->
            any as Book
            if (oldBookId == any.bookId) {
                any.shelfed = true
                pos = index
            }
        }
        if (pos >= 0) {
            this.adapter.notifyItemChanged(pos)
            // The toast is shown only while the activity is resumed, so a book added while the
            // page is in the background only updates the row.
            if (isResumed) {
                CustomToastUtils.showToast(this, ResUtils.getString(R.string.joy_store_009))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BookShelfManager.removeListener(this)
    }

    override fun onPageResumed() {
        initViews()
    }

    override fun onBundleReady(bundle: Bundle?) {
        super.onBundleReady(bundle)
        // A missing extra leaves source as an empty string rather than null.
        source = intent.getStringExtra("source") ?: ""
    }
}
