/*
 * Loads a book's details, then uses that book's author name and id to load the author's other
 * books for the view. Each request shows loading first and shows the empty view if it fails. The
 * results are tied to the view's lifecycle. Before the author's books reach the view, each one
 * gets its shelf state and last-read time from the local repository and is given a tracing model.
 * loadBookInfo calls loadAuthorBooks only after the book details arrive.
 */
package com.daltedex.literaturemodule.book.author.presenter

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.author.contract.AuthorModel
import com.daltedex.literaturemodule.book.author.contract.AuthorPresenter
import com.daltedex.literaturemodule.book.author.contract.AuthorView
import com.daltedex.literaturemodule.book.author.model.AuthorPageModel
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book

class AuthorPagePresenter : BasePresenter<AuthorView, AuthorModel>(), AuthorPresenter {

    override fun getModelClass(): Class<out AuthorModel> = AuthorPageModel::class.java

    override fun loadBookInfo(bookId: Long) {
        // If there is no model or no request, nothing runs and no loading is shown.
        getModel()?.fetchBookInfo(bookId)?.run {
            getView()?.showLoading()
            compose(RxUtils.applySchedulers())
                .compose(RxUtils.bindToLifecycle(getView()))
                .subscribeNet {
                    onSuccess {
                        getView()?.dismissLoading()
                        // A missing author name is passed as an empty string. Loading is dismissed
                        // here, and loadAuthorBooks shows it again straight away.
                        loadAuthorBooks(it.bookAuthor ?: "", it.bookAuthorId)
                    }
                    onError {
                        getView()?.showEmptyView()
                    }
                }
        }
    }

    override fun loadAuthorBooks(authorName: String, authorId: String) {
        getModel()?.fetchAuthorBooks(authorName, authorId)?.run {
            getView()?.showLoading()
            map {
                it.books?.forEach { book ->
                    val bookEntity = BookRepository.getInstance().getBookById(book.bookId)
                    // A book with no local record counts as not shelved and gets a last-read time
                    // of 0.
                    book.shelfed = bookEntity?.shelfed ?: false
                    book.lastReadTime = bookEntity?.lastReadTime ?: 0
                }
                // Tracing models are attached after the local merge, and the same response object
                // is passed on to the view.
                attachNtuModels(it.books, it.ntu)
                it
            }.compose(RxUtils.applySchedulers())
                .compose(RxUtils.bindToLifecycle(getView()))
                .subscribeNet {
                    onSuccess {
                        getView()?.showAuthorBooks(it)
                    }
                    onError {
                        getView()?.showEmptyView()
                    }
                }
        }
    }

    // Tracing models are keyed by 1-based position in the list.
    private fun attachNtuModels(list: List<Book>?, ntu: String) {
        NtuModelBuilder.newRequest().let {
            with(it) {
                withQuery(ntu)
                // With 3 books the range is (1, 4), which covers the 1-based keys 1 to 3 looked up
                // below.
                addPageRange(1, (list?.size ?: 0) + 1)
                withPushId("")
            }
            it.buildModels()
        }.let { models ->
            list?.forEachIndexed { index, book ->
                book.ntuModel = models.get(index + 1) ?: NtuModelBuilder.createEmpty()
                // The book's crs is copied onto whichever model it got, whether from the builder
                // or the empty fallback.
                book.ntuModel.crs = book.crs
            }
        }
    }
}
