/*
 * Screen that lists one author's books. initView reads the author name, cp name and book id from
 * the intent and records a show event. initData asks the presenter for the author's books. The
 * presenter answers through showBooks or showError, and each answer replaces the content container
 * with a list, empty or error fragment. The error fragment is given this activity as its retry
 * listener, so retry issues the same request again.
 */
package com.daltedex.literaturemodule.book.detail

import androidx.appcompat.widget.AppCompatImageView

import com.daltedex.library.analytics.event.EventTracker
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.contract.AuthorBooksPresenterContract
import com.daltedex.literaturemodule.book.detail.contract.AuthorBooksView
import com.daltedex.literaturemodule.data.net.module.book.AuthorBooksResult
import com.daltedex.literaturemodule.global.base.page.EmptyFragment
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.utils.FragmentUtils

class AuthorBooksActivity :
    BaseMvpFragmentActivity<AuthorBooksPresenterContract>(),
    AuthorBooksView,
    PageRetryListener {

    private var authorName: String? = null
    private var authorBooksFragment: AuthorBooksFragment? = null
    private var cpName: String? = null
    /**
     * Stays 0 when the intent has no bookId extra, and 0 is what gets tracked.
     */
    private var bookId = 0L

    override fun getLayoutId(): Int {
        return R.layout.act_author_books
    }

    override fun registerPresenter(): Class<out AuthorBooksPresenterContract>? {
        return AuthorBooksPresenter::class.java
    }

    override fun initView() {
        super.initView()

        StatusBarUtil.setStatusBarColor(this, 0, null)
        StatusBarUtil.setLightStatusBar(this)

        // initData and retry fetch only if both of these extras are non-null; otherwise no request
        // is made at all.
        authorName = intent.getStringExtra("author_name")
        cpName = intent.getStringExtra("cp_name")
        bookId = intent.getLongExtra("bookId", 0L)
        findViewById<AppCompatImageView>(R.id.iv_back)
            ?.setOnClickListener {
                this.finish()
            }

        //埋点
        val bundle = mutableMapOf<String, Any>()
        bundle["source_bookid"] = bookId
        // A missing author name is recorded in the event as an empty string.
        val authorName = authorName.let { it } ?: ""
        bundle["author"] = authorName
        EventTracker.record(
            "path_author_show",
            bundle
        )
    }

    override fun initData() {
        super.initData()
        authorName?.let { authorName ->
            cpName?.let { cpName ->
                presenter?.fetchAuthorBooks(authorName, cpName)
            }
        }
    }

    override fun showBooks(result: AuthorBooksResult) {
        // Once the list fragment exists, later results are ignored, so a repeated fetch cannot
        // stack a second list. An empty result leaves this null, so a later result can still
        // replace the empty page.
        if (authorBooksFragment != null) return
        // Both a null and an empty book list show the empty page with a blank message.
        if (result.books.isNullOrEmpty()) {
            showFragment(
                EmptyFragment.newInstance(
                    R.drawable.ic_no_reading_record,
                    ""
                )
            )
        } else {
            authorBooksFragment = AuthorBooksFragment.newInstance(result)
            showFragment(
                authorBooksFragment!!
            )
        }
        // Loading is dismissed after either branch has put its fragment in place.
        dismissLoading()
    }

    private fun showFragment(fragment: androidx.fragment.app.Fragment) {
        // Replacing the container means each call swaps out whatever page was shown before.
        FragmentUtils.replaceFragment(
            supportFragmentManager,
            R.id.act_book_detail_container,
            fragment
        )
    }

    override fun showError() {
        dismissLoading()
        // The activity implements PageRetryListener, which lets the error page call retry on it.
        showFragment(
            ErrorFragment.newInstance(this)
        )
    }

    override fun retry() {
        authorName?.let { authorName ->
            cpName?.let { cpName ->
                presenter?.fetchAuthorBooks(authorName, cpName)
            }
        }
    }
}
