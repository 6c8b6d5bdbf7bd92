/*
 * Network entry point for the audio player, exposing Rx streams for book info, chapters and coin
 * costs, plus callback-style trailer fetching and unlocking. Private mapper objects turn a missing
 * or empty result into a JLHttpException error, so subscribers get only usable data. On the
 * trailer path, each book is merged with its locally stored shelf and listening state, sorted by
 * recent completed listening, and given tracking models before delivery.
 */
package com.daltedex.literaturemodule.audio.net

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.account.Account2
import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.jlpurchase.http.PurchaseRequester
import com.daltedex.jlpurchase.model.PurchaseUserBalance
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.audio.bean.AudioRequest
import com.daltedex.literaturemodule.audio.bean.AudioTrailerResponse
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.data.net.module.book.BookResponse
import com.daltedex.literaturemodule.data.net.module.book.ChapterResponse
import com.daltedex.literaturemodule.data.net.service.BookService
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * As a Kotlin object, its services are created once, on first access, and shared by all callers.
 */
object AudioApi {
    private val audioService: AudioService =
        RetrofitClient.mRetrofit.create(AudioService::class.java)
    private val bookService: BookService = RetrofitClient.mRetrofit
        .create(BookService::class.java)
    private val purchaseService = PurchaseRequester()
    private val coinModel = BookCoinRepository()

    /**
     * Emits the book, or an error carrying the server's result code and message when the response
     * holds no book.
     */
    fun fetchBookInfo(bookId: Long): Observable<Book> {
        return bookService.fetchBookInfo(Account2.getToken(), bookId, 0, "v2")
            .flatMap(BookResultMapper)
    }

    fun fetchCoinCost(bookId: Long): Observable<BookCostInfo> {
        return coinModel.getCoinCost(bookId)
    }

    fun fetchPurchaseInfo(bookId: Long): Observable<BookPurchaseInfo> {
        return coinModel.getPurchaseInfo(bookId)
    }

    /**
     * Subscribes by itself and retries once after one second. onResult receives null on any error,
     * including a response without books, because RxJava 2 rejects a null from map.
     */
    fun fetchAudioTrailer(onResult: (List<Book>?) -> Unit) {
        audioService.fetchAudioTrailer(AudioRequest())
            .compose(JLHttpTransformer())
            .map(BookProgressMapper)
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
            .subscribeNet {
                onSuccess { onResult(it) }
                onError { onResult(null) }
            }
    }

    /**
     * Errors when the chapter list is null or empty, so a successful subscriber always gets at
     * least one chapter.
     */
    fun fetchAudioChapters(bookId: Long): Observable<List<Chapter>> {
        return bookService.fetchAudioBookChapters(Account2.getToken(), bookId, 0, 0, 1, "v3")
            .flatMap(ChapterListMapper)
    }

    fun unlockAudio(
        bookId: Long,
        chapterId: Int,
        totalPrice: Int,
        freeCount: Int,
        onSuccess: (balance: PurchaseUserBalance?) -> Unit
    ) {
        // When the two counts match, for example totalPrice 3 and freeCount 3, the audio-only id
        // is sent. With 3 and 1, the unlock id is sent.
        val id = if (totalPrice == freeCount) {
            "joylit_audio_only"
        } else {
            "joylit_audio_unlock"
        }
        // The book id goes through toInt(), and freeCount travels as consumedAudioCount. The
        // callback passes the balance on unchanged.
        purchaseService.consumeRCoinsOrCoupon(
            id, bookId.toInt(), chapterId, totalPrice, consumedAudioCount = freeCount
        ) { balance ->
            onSuccess(balance)
        }
    }

    private object BookResultMapper : Function<BookResponse, ObservableSource<out Book>> {
        override fun apply(it: BookResponse): ObservableSource<out Book> {
            val book = it.result?.book
            if (book == null) {
                return Observable.error(JLHttpException(it.resultCode, it.errMsg))
            }
            return Observable.just(book)
        }
    }

    private object ChapterListMapper : Function<ChapterResponse, ObservableSource<out List<Chapter>>> {
        override fun apply(it: ChapterResponse): ObservableSource<out List<Chapter>> {
            val chapters = it.result.chapters
            if (chapters.isNullOrEmpty()) {
                return Observable.error(JLHttpException(it.resultCode, it.errMsg))
            }
            return Observable.just(chapters)
        }
    }

    /**
     * Runs before the thread switch in the trailer chain and returns the same list instance it
     * received, changed in place.
     */
    private object BookProgressMapper :
        Function<JLHttpBaseResBean<AudioTrailerResponse>, List<Book>> {
        override fun apply(it: JLHttpBaseResBean<AudioTrailerResponse>): List<Book>? {
            val result = it.data
            val books = result?.books
            // A book with no local copy ends up unshelved, with a listen audio id of 0 and a last
            // listen time of 0.
            books?.forEach { book ->
                val localBook = BookRepository.getInstance().getBookById(book.bookId)
                book.shelfed = localBook?.shelfed ?: false
                book.listenAudioId = localBook?.listenAudioId ?: 0
                book.lastListenTime = localBook?.lastListenTime ?: 0
            }
            // Sorts in place. sortWith is stable, so books that compare equal keep the server's
            // order.
            books?.sortWith(ListenTimeComparator)
            bindNtuModels(books, result?.ntu ?: "")
            return books
        }

        /**
         * A book counts its lastListenTime only when audioChapterNumber is positive and equals
         * listenAudioId; otherwise it counts as 0. The order is descending, so times 500 and 200
         * put 500 first, and books that don't qualify move to the end.
         */
        private object ListenTimeComparator : Comparator<Book> {
            override fun compare(o1: Book, o2: Book): Int {
                val listenTime2 =
                    if (o2.audioChapterNumber > 0 && o2.audioChapterNumber == o2.listenAudioId.toInt()) o2.lastListenTime else 0L
                val listenTime1 =
                    if (o1.audioChapterNumber > 0 && o1.audioChapterNumber == o1.listenAudioId.toInt()) o1.lastListenTime else 0L
                return listenTime2.compareTo(listenTime1)
            }
        }

    }

    /**
     * Sets a page range that starts at 1 and is sized from the book count, then looks up each
     * model at index + 1, so the first book takes key 1. A missing key gets an empty model, and
     * the book's crs flag is copied onto whichever model it ends up with.
     */
    private fun bindNtuModels(books: List<Book>?, ntu: String) {
        val factory = NtuModelBuilder.newRequest()
        factory.withQuery(ntu)
        factory.addPageRange(1, (books?.size ?: 0) + 1)
        val models = factory.buildModels()
        books?.forEachIndexed { index, book ->
            book.ntuModel = models[index + 1] ?: NtuModelBuilder.createEmpty()
            book.ntuModel?.isCrs = book.crs
        }
    }
}
