/*
 * Shows an author's profile and book list, driven by an MVP presenter. initViews reads the author
 * name, author id and book id from the launching intent and asks the presenter to load by author
 * when either name or id is present, and by book otherwise; onPageResumed repeats that request.
 * The presenter answers through showAuthorBooks, which fills the header, the expandable about text
 * and the adapter, or through showEmptyView, which puts an error fragment into error_container.
 * The activity also listens for shelf changes so a book added elsewhere is marked shelved in the
 * list, and it reports show and click events tagged with the author name.
 */
package com.daltedex.literaturemodule.book.author

import android.text.TextUtils
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.daltedex.imageloader.module.GlideApp
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.author.adapter.AuthorPageBookAdapter
import com.daltedex.literaturemodule.book.author.contract.AuthorPresenter
import com.daltedex.literaturemodule.book.author.contract.AuthorView
import com.daltedex.literaturemodule.book.author.presenter.AuthorPagePresenter
import com.daltedex.literaturemodule.book.share.BookAuthorShareDialog
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.author.AuthorInfo
import com.daltedex.literaturemodule.data.net.author.AuthorPageResult
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.TextFitter
import app.util.dimen.DimenUtils
import kotlinx.android.synthetic.main.activity_author_page.*

/**
 * 作者页面 Activity
 */
class AuthorPageActivity : BaseMvpFragmentActivity<AuthorPresenter>(), AuthorView, PageListener,
    IBookShelfListener {

    companion object {
        const val EXTRA_AUTHOR_NAME = "author_name"
        const val EXTRA_AUTHOR_ID = "author_id"
        const val EXTRA_BOOK_ID = "book_id"
        /**
         * Line cap for the about text when it is clamped, also passed to TextFitter to decide
         * whether the fold toggle is offered.
         */
        private const val MAX_LINES = 4
    }

    // Filled from intent extras in initViews; when both authorName and authorId are blank, loading
    // falls back to bookId, whose default is 0.
    private var authorName: String = ""
    private var authorId: String = ""
    private var bookId: Long = 0
    // Last author returned by the presenter; share, click tracking and the adapter's author name
    // read it, and a later result without authorInfo does not clear it.
    private var author: AuthorInfo? = null
    // True while the about text is clamped to MAX_LINES with the unfold icon, false while every
    // line shows.
    private var isAboutExpanded = false

    // Created on first use, so reloads reuse the same adapter and setupBookList only swaps its
    // data.
    private val mAdapter: AuthorPageBookAdapter by lazy {
        AuthorPageBookAdapter(this)
    }

    override fun getPresenterClass(): Class<out AuthorPresenter> {
        return AuthorPagePresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_author_page
    }

    override fun initViews() {
        authorName = intent.getStringExtra(EXTRA_AUTHOR_NAME) ?: ""
        authorId = intent.getStringExtra(EXTRA_AUTHOR_ID) ?: ""
        bookId = intent.getLongExtra(EXTRA_BOOK_ID, 0L)
        loadAuthorBooks()
    }

    override fun initData() {
        StatusBarUtil.setTranslucentForView(this, 0, null)
        smart_title_bar?.initTitleBar(this)
        scroll_view?.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            smart_title_bar?.updateTitleAlpha(scrollY)
        }
        BookShelfManager.addListener(this, this)
    }

    override fun onPageResumed() {
        loadAuthorBooks()
    }

    private fun loadAuthorBooks() {
        // Example: opened with only EXTRA_BOOK_ID=42, this branch calls loadBookInfo(42).
        if (authorName.isBlank() && authorId.isBlank()) {
            presenter?.loadBookInfo(bookId)
        } else {
            presenter?.loadAuthorBooks(authorName, authorId)
        }
    }

    override fun showAuthorBooks(result: AuthorPageResult) {
        dismissLoading()
        scroll_view?.visibility = View.VISIBLE

        // A result without authorInfo leaves the header and the author field from the previous
        // result untouched.
        result.authorInfo?.let { info ->
            author = info
            tv_author_name?.text = info.authorName
            loadAvatar(info.avator)
            if (info.about.isBlank()) {
                tv_author_about_empty?.visibility = View.VISIBLE
                fl_author_about?.visibility = View.GONE
            } else {
                tv_author_about_empty?.visibility = View.GONE
                tv_author_about?.text = info.about
                fl_author_about?.visibility = View.VISIBLE
                updateAboutSection(info.about)
            }

            // The share icon is set only for English; for other languages this call adds no end
            // icon.
            if (LanguageManager.instance.isEnglish()) {
                smart_title_bar?.setEndIcon(
                    R.drawable.ic_detail_share_white,
                    R.drawable.ic_detail_share_black, this
                )
            }
        }

        // A null book list leaves the count empty rather than showing 0.
        tv_book_count?.text = result.books?.size?.toString() ?: ""

        // Reads the author field, so a result with books but no authorInfo uses an earlier
        // author's name or an empty string.
        val authorName = author?.authorName.orEmpty()
        mAdapter.authorName = authorName
        setupBookList(result.books)
        EventReporter.reportPath("author_page_show", mutableMapOf("author_name" to authorName))
    }

    override fun showEmptyView() {
        dismissLoading()
        val fragment: Fragment = ErrorFragment.FACTORY.create(this)
        showFragment(fragment)
    }

    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.error_container, fragment)
    }


    override fun onViewClick(view: View) {
        // Drops clicks the checker reports as repeats within 500 ms, before any action runs.
        if (DoubleClickChecker.isDoubleClick(500L, view)) {
            return
        }
        when (view.id) {
            R.id.stbBack -> {
                trackClick("Back")
                finish()
            }

            R.id.stbEndIcon -> {
                trackClick("Share")
                // Share does nothing until an author has loaded.
                author?.let { author ->
                    BookAuthorShareDialog.show(supportFragmentManager, author)
                }
            }

            R.id.tv_author_about,
            R.id.iv_more -> {
                // The text and the arrow both flip between the clamped and full states;
                // updateAboutSection attaches these listeners only when TextFitter reports true.
                if (isAboutExpanded) {
                    collapseAbout()
                } else {
                    initJoinPoints()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        trackClick("Back")
    }

    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    override fun setTopSpaceWithCutout(topbar: View?) {
        // 空实现，不调整顶部间距
    }

    // Both callbacks defer to the interface's default implementations, so this page reacts only to
    // additions.
    override fun onEditModeChanged(isEditMode: Boolean) {
        super<IBookShelfListener>.onEditModeChanged(isEditMode)
    }

    override fun onBooksRemoved(bookIds: List<Long>) {
        super<IBookShelfListener>.onBooksRemoved(bookIds)
    }

    override fun onBookAdded(bookId: Long, position: Long) {
        // Scans every item; each match is flagged shelfed, but only the last matching index is
        // refreshed, and the toast shows once.
        var toPosition = -1
        mAdapter.data.forEachIndexed { index, data ->
            if (bookId == data?.bookId) {
                data?.shelfed = true
                toPosition = index
            }
        }
        // A book that is not on this page causes no refresh and no toast.
        if (toPosition >= 0) {
            mAdapter.notifyItemChanged(toPosition)
            CustomToastUtils.showIconToast(this, getString(R.string.joy_store_009), R.drawable.ic_added_to_lib)
        }
    }

    // Clamps the about text to MAX_LINES and shows the unfold icon; updateAboutSection calls this
    // first, so long text starts clamped.
    private fun initJoinPoints() {
        isAboutExpanded = true
        tv_author_about?.maxLines = MAX_LINES
        iv_more?.setImageResource(R.drawable.ic_book_detail_unfold)
    }

    // Removes the line cap so the whole about text shows, and switches to the fold icon.
    private fun collapseAbout() {
        isAboutExpanded = false
        tv_author_about?.maxLines = Integer.MAX_VALUE
        iv_more?.setImageResource(R.drawable.ic_book_detail_fold)
    }

    private fun updateAboutSection(about: String) {
        // Example: if the screen is 1080 px wide and dpToPx(32) returns 96, the text is measured
        // against 984 px.
        val totalWidth: Float = ScreenUtil.getScreenSize(this)[0].toFloat()
        val maxWidth = totalWidth - DimenUtils.dpToPx(32)
        // When TextFitter returns true, the text starts clamped and both views become clickable;
        // when it returns false, the arrow is hidden and earlier listeners are cleared, so a
        // reloaded shorter text cannot be toggled.
        val exceeded = TextFitter.isWithinLines(tv_author_about, about, maxWidth, true, MAX_LINES)
        if (exceeded) {
            initJoinPoints()
            iv_more?.visibility = View.VISIBLE
            tv_author_about?.setOnClickListener(this)
            iv_more?.setOnClickListener(this)
        } else {
            iv_more?.visibility = View.GONE
            tv_author_about?.setOnClickListener(null)
            iv_more?.setOnClickListener(null)
        }
    }

    private fun loadAvatar(url: String?) {
        // A null or empty URL leaves whatever the image view already shows.
        if (TextUtils.isEmpty(url)) return
        // Glide shows the default avatar while loading and on failure, with a 300 ms cross-fade;
        // an Exception or OutOfMemoryError thrown while starting the request is caught and
        // ignored, and the view stays as it was.
        try {
            val factory = DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()
            GlideApp.with(this)
                .load(url)
                .placeholder(R.drawable.ic_author_default_avator)
                .error(R.drawable.ic_author_default_avator)
                .transition(DrawableTransitionOptions.with(factory))
                .into(iv_avator)
        } catch (e: OutOfMemoryError) {
        } catch (e: Exception) {
        }
    }

    private fun setupBookList(books: List<Book>?) {
        // A null list leaves the RecyclerView and adapter as they were, including any earlier
        // books.
        if (books == null) return
        rv_books?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rv_books?.setHasFixedSize(true)
        // The list sits inside scroll_view, so nested scrolling is off and the outer view scrolls
        // it; with no item animator, notifyItemChanged from onBookAdded redraws the row without
        // animation.
        rv_books?.isNestedScrollingEnabled = false
        rv_books?.itemAnimator = null
        rv_books?.adapter = mAdapter
        mAdapter.setNewData(books)
    }

    private fun trackClick(action: String) {
        // Before any author loads, events carry an empty author_name.
        val name = author?.authorName.orEmpty()
        EventReporter.reportPath("author_page_click", mutableMapOf("author_name" to name, "action" to action))
    }

}
