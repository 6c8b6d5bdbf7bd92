package com.daltedex.literaturemodule.welfare.presenter

import android.text.TextUtils
import com.daltedex.dialer.base.account.Account2
import com.daltedex.library.base.contract.MvpPresenter as IModel
import com.daltedex.library.mvp.model.DefaultModel
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.net.model.HttpResultFunc as NetResponseMapper
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRange
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtra
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.data.net.service.BookService
import com.daltedex.literaturemodule.user.mine.record.ReadingRecordManager
import com.daltedex.literaturemodule.welfare.TextPageLayout
import com.daltedex.literaturemodule.welfare.bean.WelfareMultiItem
import com.daltedex.literaturemodule.welfare.contract.IWelfareBookView
import com.daltedex.literaturemodule.welfare.contract.ReadPageWelfareCallback
import io.reactivex.Observable

class WelfareBookPresenter :
        BasePresenter<IWelfareBookView, IModel>(),
        ReadPageWelfareCallback {

    override fun getModelClass() = DefaultModel::class.java

    private val serviceLazy = lazy { RetrofitClient.getInstance().create(BookService::class.java) }
    private var mWelfareChapters: List<WelfareMultiItem> = ArrayList()
    private var mChapters: List<Chapter> = ArrayList()

    private val mService by serviceLazy

    /** 检查给定章节是否均已缓存到本地，全部存在时才发射结果 */
    private fun loadCachedChapters(chapters: List<Chapter>): Observable<List<Chapter>> {
        return Observable.create<List<Chapter>> { emitter ->
            val cachedList = mutableListOf<Chapter>()
            chapters.forEach { chapter ->
                if (BookRepository.getInstance().isChapterCached(chapter)) {
                    cachedList.add(chapter)
                }
            }
            // Emits only when every chapter is cached, otherwise completes empty so the caller's
            // concat moves on to downloading. An empty input list matches (0 == 0) and emits an
            // empty list.
            if (cachedList.size == chapters.size) {
                emitter.onNext(cachedList)
            }
            emitter.onComplete()
        }
    }

    override fun onBookLoaded(book: Book) {
        // Pages built by an earlier load are reused, so only the first successful load hits the
        // repository or network.
        if (mWelfareChapters.isNotEmpty()) {
            getView()?.onWelfareListLoaded(book.bookId, mWelfareChapters)
            return
        }
        getView()?.showLoading()
        // Previews the first 2 chapters, ids 1 and 2.
        loadChaptersFromSources(book, 2)
                .map { chapters ->
                    val welfareList = mutableListOf<WelfareMultiItem>()
                    chapters.forEach { chapter ->
                        val reader = BookRepository.getInstance().openChapterReader(chapter)
                        welfareList.addAll(
                                TextPageLayout
                                        .WelfareBookRenderer
                                        .paginate(chapter, reader)
                        )
                    }
                    // These are assigned inside map on the io thread before results reach the main
                    // thread, and onBookReadPage reads mChapters later.
                    mWelfareChapters = welfareList
                    mChapters = chapters.toMutableList()
                    welfareList
                }
                .compose(LifecycleTransformers.ioMainTransformer())
                .compose(LifecycleTransformers.bindUntilDestroyView(getView()))
                .subscribeEx {
                    onSuccess {
                        getView()?.dismissLoading()
                        getView()?.onWelfareListLoaded(book.bookId, it)
                    }
                    onError {
                        getView()?.dismissLoading()
                        getView()?.onWelfareStateLoaded(book.bookId)
                    }
                }
    }

    /** 尝试从本地加载前N章信息，如果不存在则进行网络请求，再确保章节内容已缓存 */
    private fun loadChaptersFromSources(book: Book, preViewCount: Int): Observable<List<Chapter>> {
        // Concat subscribes to the network source only if the local source completes without
        // emitting, and firstElement keeps just the first list.
        return Observable.concat(
                loadLocalChapters(book.bookId, preViewCount),
                loadNetworkChapters(book, preViewCount)
        ).firstElement().toObservable()
                .flatMap { chapters ->
                    mergeCachedAndSaved(book, chapters)
                }
    }

    /**
     * 尝试从本地加载前[preViewCount]个章节信息
     * 只有每章均存在时才会出发结果回调
     */
    private fun loadLocalChapters(bookId: Long, preViewCount: Int): Observable<List<Chapter>> {
        return Observable.create<List<Chapter>> { emitter ->
            try {
                val localChapters = mutableListOf<Chapter>()
                (1..preViewCount).forEach { chapterId ->
                    localChapters.add(BookRepository.getInstance().getChapter(bookId, chapterId.toLong())!!)
                }
                emitter.onNext(localChapters)
            } catch (ignored: Exception) {
            }
            emitter.onComplete()
        }
    }

    /** 尝试从服务器请求前[preViewCount]个章节信息 */
    private fun loadNetworkChapters(book: Book, preViewCount: Int): Observable<List<Chapter>> {
        return mService.fetchBookChapters2(
                Account2.getToken(),
                book.bookId,
                1,
                preViewCount
        ).map(NetResponseMapper())
                .flatMap { result ->
                    Observable.just(result.chapters.take(preViewCount))
                }.firstOrError().toObservable()
    }

    /** 章节内容均已缓存时直接使用本地数据，否则下载并缓存章节内容 */
    private fun mergeCachedAndSaved(book: Book, chapters: List<Chapter>): Observable<List<Chapter>> {
        return Observable.concat(
                loadCachedChapters(chapters),
                saveChapters(book, chapters)
        )
                .firstElement().toObservable()
    }

    /** 缓存网络请求拉取到的数据 */
    private fun saveChapters(book: Book, chapters: List<Chapter>): Observable<List<Chapter>> {
        return Observable.create<List<Chapter>> { emitter ->
            BookRepository.getInstance().downloadChapters(
                    book, chapters.toMutableList(),
                    true,
                    object : BookRepository.ChaptersCallback {
                        override fun onChaptersLoaded(remoteChapters: MutableList<Chapter>) {
                            // onComplete follows onNext so the outer firstElement can finish.
                            emitter.onNext(remoteChapters)
                            emitter.onComplete()
                        }

                        override fun error(t: Throwable?) {
                            t?.let { emitter.onError(it) }
                        }
                    }
            )
        }
    }

    override fun onBookReadPage(mBook: Book, record: ReadRange) {
        Observable.just(mBook)
                .map { book ->
                    val curTime = System.currentTimeMillis()
                    book.lastReadTime = curTime
                    book.lastTime = curTime
                    book.hasRead = true

                    // The ReadRange fields carry other meanings here: endOffset is the byte
                    // position, startOffset the chapter id, and isSelected the last-page flag.
                    // Negative offsets clamp to 0 and chapter ids below 1 clamp to 1, so a
                    // startOffset of 0 records chapter 1.
                    val bytePosition = Math.max(record.endOffset.toInt(), 0)
                    val chapterId = Math.max(record.startOffset, 1L)
                    val isAutoBuy = record.isSelected
                    var chapterName = ""
                    // mChapters is filled only after onBookLoaded succeeds, so before then the
                    // chapter name stays empty.
                    val targetChapter = mChapters.find { chapter -> chapter.chapterId == chapterId }
                    if (targetChapter != null) {
                        chapterName = targetChapter.title ?: ""
                    }
                    book.apply {
                        readPageByteLength = bytePosition
                        readChapterId = chapterId
                        readChapterName = chapterName
                        readLastPage = isAutoBuy
                        recordUpload = true
                        enterReadChapterId = chapterId

                        bookDBExtra = (bookDBExtra ?: BookExtra()).apply {
                            // An empty src is replaced by "100_" plus ntu when isCrs is 1, and by
                            // "002_" plus ntu otherwise.
                            ntuSrc = if (TextUtils.isEmpty(ntuModel.src)) {
                                if (ntuModel.isCrs == 1) {
                                    "100_" + ntuModel.ntu
                                } else {
                                    "002_" + ntuModel.ntu
                                }
                            } else {
                                ntuModel.src
                            }
                        }
                    }
                    BookRepository.getInstance().updateBookState(book, false, true)
                    book
                }
                .compose(LifecycleTransformers.ioMainTransformer())
                .subscribeEx {
                    onSuccess { book ->
                        BookShelfManager.onEditModeChanged(false)
                        ReadingRecordManager.uploadLocalRecords()
                        getView()?.onWelfareRewardClaimed(book.bookId, book.readChapterId)
                    }
                    onError {
                        // This reports the unclamped startOffset, which can differ from the
                        // clamped id used on success.
                        getView()?.onWelfareRewardClaimed(mBook.bookId, record.startOffset)
                    }
                }
    }
}
