/*
 * Runs the shelf edit screen's two background jobs with RxJava: removing a batch of books from the
 * shelf, and loading the downloaded books to show for editing. Each job wraps its input in
 * Observable.just and maps it through one of the nested Function classes. It then applies the
 * lifecycle-binding and thread transformers and reports the single result to the view through
 * getView(), which may be null.
 */
package com.daltedex.literaturemodule.book.shelf.presenter

import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.contract.ShelfEditView
import com.daltedex.literaturemodule.book.shelf.contract.ShelfModel
import com.daltedex.literaturemodule.book.shelf.contract.ShelfPresenter
import com.daltedex.literaturemodule.book.shelf.model.ShelfModelImpl
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

class BookShelfPresenter : BasePresenter<ShelfEditView, ShelfModel>(), ShelfPresenter {
    override fun updateBooks(books: List<Book>) {
        // An empty list returns at once, so nothing is saved and exitEditMode is not called.
        if (books.isEmpty()) {
            return
        }
        Observable.just(books)
                .map(ShelfBookRemover)
                .compose(LifecycleTransformers.bindUntilDestroy(getView()))
                .compose(LifecycleTransformers.ioMainTransformer())
                .subscribe(object : Observer<Any> {
                    override fun onSubscribe(d: Disposable) {}
                    // Observable.just emits one item, so this runs once after removal finishes;
                    // the mapped value is Unit and is ignored.
                    override fun onNext(result: Any) {
                        getView()?.exitEditMode()
                    }

                    override fun onError(throwable: Throwable) {}
                    override fun onComplete() {}
                })
    }

    override fun fetchShelfBooks(selectedBookId: Long) {
        // The empty string only triggers the chain; ShelfBooksLoader never reads it.
        Observable.just("")
                .map(ShelfBooksLoader(selectedBookId))
                .compose(LifecycleTransformers.bindUntilDestroy(getView()))
                .compose(LifecycleTransformers.ioMainTransformer())
                .subscribe(object : Observer<List<Book>> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(books: List<Book>) {
                        getView()?.showEditBooks(books)
                    }

                    override fun onError(throwable: Throwable) {}
                    override fun onComplete() {}
                })
    }

    override fun getModelClass(): Class<out ShelfModel?> {
        return ShelfModelImpl::class.java
    }

    /**
     * Builds the edit list from the repository's downloaded books, marks the book matching bookId
     * as selected, and attaches a tracer model to each book by position.
     */
    internal class ShelfBooksLoader(private val bookId: Long) : Function<String, List<Book>> {
        override fun apply(entrance: String): List<Book> {
            val books: MutableList<Book> = ArrayList()
            books.addAll(BookRepository.getInstance().getDownloadedBooks())
            val models = NtuModelBuilder.newRequest()
            models.withEntranceAndLayout(NtuEntrance.SHELF, NtuLayout.MULTI_3R)
            // With three books this requests the range 1 to 4, while the loop below reads
            // positions index + 1, that is 1 to 3.
            models.addPageRange(1, books.size + 1)
            val modelArray = models.buildModels()
            books.forEachIndexed { index, book ->
                if (book.bookId == bookId) {
                    // If no id matches, no book is selected; if several match, all are marked.
                    book.selected = true
                }
                // Tracer positions start at 1
                book.ntuModel = modelArray[index + 1] ?: NtuModelBuilder.createEmpty()
            }
            return books
        }
    }

    /**
     * Clears the shelf flag and crs on every book. Downloaded books also lose their download
     * state, attachment and cached files. Then the whole list is saved in one call.
     */
    object ShelfBookRemover : Function<List<Book>, Unit> {
        @Throws(Exception::class)
        override fun apply(books: List<Book>) {
            removeBooks(books)
        }

        private fun removeBooks(bookList: List<Book>) {
            for (book in bookList) {
                book.shelfed = false
                book.crs = 0
                if (book.hasDownLoad) {
                    book.hasDownLoad = false
                    book.download_progress = 0.0
                    book.attachment = null
                    BookRepository.getInstance().deleteBookCache(book)
                }
            }
            // The save comes after the loop, so every changed field of every book is persisted
            // together.
            BookRepository.getInstance().saveBooks(bookList)
        }
    }

}
