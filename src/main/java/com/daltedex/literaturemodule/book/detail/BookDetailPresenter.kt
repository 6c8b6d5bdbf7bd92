/*
 * Loads a book's detail for the entrance's book id, stores it locally, fetches its first chapter,
 * then hands the result to the view. loadData passes the id to fetchRecommendV1Data, whose stream
 * saves the result through SaveBookDetailConsumer before it reaches handleBookDetail.
 * handleBookDetail downloads the first chapter through BookRepository, reads its text and attaches
 * that text and an ntu model to the result before showBookDetail. On every failure path the view
 * gets showDetailLoading, and setEntrance must run before loadData.
 */
package com.daltedex.literaturemodule.book.detail

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.detail.contract.BookDetailModel
import com.daltedex.literaturemodule.book.detail.contract.BookDetailView
import com.daltedex.literaturemodule.book.detail.contract.BookDetailPresenter as IBookDetailPresenter
import com.daltedex.literaturemodule.book.detail.model.BookDetailModel as BookDetailModelImpl
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class BookDetailPresenter : BasePresenter<BookDetailView, BookDetailModel>(), IBookDetailPresenter {
    /**
     * Set only by setEntrance; being lateinit, reading it in loadData or handleBookDetail before
     * that throws.
     */
    lateinit var mEntrance: BookDetailEntrance

    private fun fetchRecommendV1Data(nid: Long) {
        // The save in doOnNext sits upstream of both transformers, and bindUntilDestroy stops
        // delivery once the view is destroyed.
        model?.fetchBookDetail(nid)
                ?.doOnNext(SaveBookDetailConsumer(nid))
                ?.compose(LifecycleTransformers.ioMainTransformer())
                ?.compose(LifecycleTransformers.bindUntilDestroy(view))
                ?.subscribeNet {
                    onSubscribe { view?.showLoading() }
                    onNext {
                        handleBookDetail(it)
                    }
                    onError { view?.showDetailLoading() }
                }
    }

    override fun loadData() {
        fetchRecommendV1Data(mEntrance.bookId)
    }

    override fun setEntrance(entrance: BookDetailEntrance) {
        this.mEntrance = entrance
    }

    override fun getModelClass(): Class<out BookDetailModel> = BookDetailModelImpl::class.java

    fun handleBookDetail(resutl: BookDetailResult) {
        // A result without a bookDetail skips the chapter download entirely.
        if (resutl.bookDetail == null) {
            view?.showDetailLoading()
            return
        }
        val chapters: List<Chapter>? = resutl.bookDetail?.chapters
        // Only the first chapter of the list is requested.
        BookRepository.instance.downloadChapters(resutl.bookDetail!!, mutableListOf(chapters!![0]),
                false, object : BookRepository.ChaptersCallback {
            override fun onChaptersLoaded(chapters: List<Chapter>) {
                // Observable.just evaluates readChapterContent immediately in this callback,
                // before the io/main transformer applies, so only the later mapping and delivery
                // are scheduled by it.
                val enterBookObservable = Observable.just(BookRepository.instance.readChapterContent(chapters[0]))
                        .map {
                            resutl.bookDetail?.firstChapterContent = it
                            // Falls back to an empty model when the entrance carries none.
                            resutl.bookDetail?.ntuModel = this@BookDetailPresenter.mEntrance.ntuModel
                                    ?: NtuModelBuilder.createEmpty()
                            it
                        }
                        .compose(LifecycleTransformers.bindUntilDestroy(view))
                enterBookObservable
                        .compose(LifecycleTransformers.ioMainTransformer())
                        .subscribe(object : Observer<String> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onComplete() {
                            }

                            // The emitted chapter text is ignored; the whole result, now holding
                            // that text, goes to the view.
                            override fun onNext(t: String) {
                                view?.showBookDetail(resutl)
                            }

                            override fun onError(e: Throwable) {
                                view?.showDetailLoading()
                            }

                        })
            }

            override fun error(e: Throwable) {
                view?.showDetailLoading()
            }
        })
    }

    /**
     * Merges a freshly fetched detail with the book already stored under the same id and writes it
     * back with its chapters.
     */
    class SaveBookDetailConsumer(private val bookId: Long) : Consumer<BookDetailResult> {

        override fun accept(bookDetailResult: BookDetailResult?) {
            val bookInDb = BookRepository.instance.getBookById(bookId)
            val newBook = bookDetailResult!!.bookDetail!!
            // With no stored row the fetched book is saved as is, apart from its language type.
            if (bookInDb == null) {// 书架没有这本书,更新书的信息数据到books表中
                newBook.languageType = CampaignConfig.getLanguageTypeOrDefault()
                BookRepository.instance.updateBookStatus(newBook)
                BookRepository.instance.updateChapters(newBook.chapters)
            } else {
                bookInDb.bookLatestUpdateTime = newBook.bookLatestUpdateTime
                bookInDb.weekUpdateWordsNum = newBook.weekUpdateWordsNum
                // The fetched book inherits local-only state (shelf flag, reading position, last
                // times, extras, crs) from the stored row, so saving it does not reset them.
                newBook.chapters_update_time = bookInDb.chapters_update_time
                newBook.shelfed = bookInDb.shelfed
                newBook.lastTime = bookInDb.lastTime
                newBook.readChapterId = bookInDb.readChapterId
                newBook.readPageByteLength = bookInDb.readPageByteLength
                newBook.lastReadTime = bookInDb.lastReadTime
                newBook.bookDBExtra = bookInDb.bookDBExtra
                newBook.crs = bookInDb.crs
                newBook.languageType = CampaignConfig.getLanguageTypeOrDefault()
                BookRepository.instance.updateBookStatus(newBook)
                BookRepository.instance.updateChapters(newBook.chapters)
            }
        }
    }


}
