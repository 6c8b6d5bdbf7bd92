package com.daltedex.literaturemodule.book.read.presenter

import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.contract.ChapterModel
import com.daltedex.literaturemodule.book.read.contract.IReaderPresenter
import com.daltedex.literaturemodule.book.read.contract.IReaderView
import com.daltedex.literaturemodule.book.read.model.BookChapterModel
import com.daltedex.literaturemodule.book.read.model.FontModel
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRecord
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Presenter of the reader screen. The book and its chapter list come from the local store when
 * they are there, else from the server (book info, then the chapter list, which is stored); the
 * reading position goes back to the store.
 */
class ReaderPresenter : BasePresenter<IReaderView, ChapterModel>(), IReaderPresenter {

    private val repository: BookRepository
        get() = BookRepository.get()

    private var book: Book? = null
    private val chapters = ArrayList<Chapter>()
    private var keepOnShelf = false
    private var loading = false
    private var menuShown = false

    override fun getModelClass(): Class<out ChapterModel> = BookChapterModel::class.java

    override fun loadBook(entrance: BookReadEntrance) {
        loading = true
        val stored = repository.getBookById(entrance.bookId)
        if (stored != null) {
            // handed over on the main thread, as a fetched book is: the screen has set its listeners by then
            addDisposable(Observable.just(stored)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { onBookReady(it, entrance) })
            return
        }
        val model = getModel() ?: return
        addDisposable(model.fetchBookResponse(entrance.bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val fetched = response.result?.book ?: response.result?.bookDetail
                    if (response.resultCode == SUCCESS && fetched != null) {
                        repository.saveBooks(listOf(fetched))
                        onBookReady(fetched, entrance)
                    } else {
                        onBookFailed(entrance.bookId)
                    }
                }, { onBookFailed(entrance.bookId) }))
    }

    private fun onBookReady(loaded: Book, entrance: BookReadEntrance) {
        book = loaded
        if (entrance.chapterId > 0) {
            loaded.readChapterId = entrance.chapterId
        }
        getView()?.onBookLoaded(loaded)
        val stored = repository.getChaptersByBook(loaded.bookId)
        if (stored.isNotEmpty()) {
            showChapters(stored)
        } else {
            reloadChapters(loaded.bookId, true)
        }
    }

    private fun onBookFailed(bookId: Long) {
        loading = false
        getView()?.onBookLoadFailed(book ?: Book(bookId = bookId))
    }

    private fun showChapters(list: List<Chapter>) {
        loading = false
        chapters.clear()
        chapters.addAll(list)
        getView()?.onChaptersLoaded(chapters)
    }

    /** Forgets the book and its chapters, so loadBook starts afresh (retry, restored screen). */
    fun reset() {
        book = null
        chapters.clear()
        loading = false
    }

    override fun getBook(): Book? = book

    override fun getChapterList(): List<Chapter> = chapters

    override fun getChapterCount(): Int = chapters.size

    override fun getChapterPos(chapterId: Long): Int {
        val pos = chapters.indexOfFirst { it.chapterId == chapterId }
        return if (pos < 0) 0 else pos
    }

    override fun getChapterIdAt(index: Int): Long = chapters.getOrNull(index)?.chapterId ?: 0L

    override fun reloadChapters(bookId: Long, force: Boolean) {
        if (!force) {
            val stored = repository.getChaptersByBook(bookId)
            if (stored.isNotEmpty()) {
                showChapters(stored)
                return
            }
        }
        val model = getModel() ?: return
        // page 1 with count 0: the whole list in one answer
        addDisposable(model.fetchChapters(bookId, 1, 0)
                .subscribeOn(Schedulers.io())
                .map { result ->
                    val list = result.result?.chapters ?: result.result?.content ?: emptyList()
                    list.forEach { it.bookId = bookId }
                    if (list.isNotEmpty()) {
                        repository.saveChapters(list)
                    }
                    list
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    if (list.isNotEmpty()) {
                        showChapters(list)
                    } else {
                        loading = false
                        getView()?.showErrorPage(true)
                    }
                }, {
                    loading = false
                    getView()?.showErrorPage(true)
                }))
    }

    override fun fetchBookInfo(bookId: Long) {
        val model = getModel() ?: return
        addDisposable(model.fetchBookResponse(bookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val fetched = response.result?.book ?: response.result?.bookDetail
                    if (response.resultCode == SUCCESS && fetched != null) {
                        getView()?.onBookInfoUpdated(fetched)
                    }
                }, { }))
    }

    override fun fetchChapterUpdate(bookId: Long) {
        val current = book ?: return
        // more chapters on the server than in the list: the list is fetched again
        if (current.bookChapterNumber > chapters.size) {
            reloadChapters(bookId, true)
        }
    }

    override fun updateReadPosition(bookId: Long, chapterIndex: Int, byteOffset: Int, byteLength: Int) {
        val current = book ?: return
        if (current.bookId != bookId) return
        val chapter = chapters.getOrNull(chapterIndex) ?: return
        current.readChapterId = chapter.chapterId
        current.readChapterName = chapter.title
        current.readPageByteLength = byteOffset
        current.lastReadTime = System.currentTimeMillis()
        // the new position wins over the stored one
        repository.updateBookState(current, false, true)
    }

    override fun saveRecord(record: ReadRecord, leaving: Boolean) {
        val current = book ?: return
        current.readChapterId = record.chapterId.toLong()
        current.readPageByteLength = record.byteOffset
        current.readLastPage = record.isBookFinished
        current.lastReadTime = System.currentTimeMillis()
        current.recordUpload = true
        if (leaving && keepOnShelf && !current.shelfed) {
            addShelf()
        } else {
            repository.updateBookState(current, false, true)
        }
    }

    override fun addShelf() {
        val current = book ?: return
        BookShelfManager.addShelf(current)
    }

    override fun startDownload() {
        val current = book ?: return
        getView()?.showDownloadProgress(0, "0%")
        repository.downloadBook(current.bookId, object : BookRepository.BookDownloadListener {
            override fun onDownloadStart(bookId: Long) {
                getView()?.showDownloadProgress(0, "0%")
            }

            override fun onDownloadProgress(bookId: Long, progress: String) {
                getView()?.showDownloadProgress(1, progress)
            }

            override fun onDownloadSuccess(bookId: Long) {
                current.hasDownLoad = true
                getView()?.showDownloadProgress(3, "100%")
            }

            override fun onDownloadError(bookId: Long) {
                getView()?.showDownloadProgress(-1, "")
            }
        })
    }

    override fun loadFonts() {
        addDisposable(FontModel().fetchFonts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fonts -> getView()?.onFontsLoaded(fonts) }, { }))
    }

    override fun hideMenu() {
        menuShown = false
    }

    override fun hideLoading() {
        loading = false
    }

    override fun setOnlyFlag(only: Boolean) {
        keepOnShelf = only
    }

    companion object {
        private const val SUCCESS = 2000
    }
}
