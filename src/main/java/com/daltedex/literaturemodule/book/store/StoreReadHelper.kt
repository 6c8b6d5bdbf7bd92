/*
 * Routes a store book to the reader, the audio player, the detail page or the reader preview. Each
 * public entry first checks the book's in-memory progress. When that falls short, it maps the book
 * through a repository predicate on the IO scheduler and branches on the Boolean back on the main
 * thread. Each launch first sets the route on ntuModel and records a click.
 */
package com.daltedex.literaturemodule.book.store

import android.content.Context
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import io.reactivex.Observable
import java.lang.ref.SoftReference

object StoreReadHelper {
    /**
     * Held softly so the cached book can be reclaimed under memory pressure. It is read back only
     * through getCachedBook and replaced on each rememberBook call.
     */
    private var cachedBook: SoftReference<Book>? = null


    /**
     * Preview fallback: caches the book and launches the reader preview instead of the full
     * reader, after the same route and click bookkeeping.
     */
    private fun rememberBook(book: Book, context: Context){
        cachedBook?.clear()
        cachedBook = SoftReference(book)
        book.ntuModel.route = NtuRoute.READER.value
        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
        ActivityLauncher.startReaderPreview(context)
    }

    /**
     * Example: lastReadTime 0 in memory but positive in the repository opens the reader; zero in
     * both opens the detail page.
     */
    fun toRead(item: Book, context: Context){
        if(item.lastReadTime > 0){ // 毫无阻碍地进入阅读器
            openReader(item, context, false)
            return
        } else{
            // 存储里没有的话，看看数据库里有没
            Observable.just(item)
                    .map(LastReadTimeCheckPredicate(item))
                    .compose(LifecycleTransformers.ioMainTransformer())
                    .subscribeEx {
                        onSuccess {
                            if(it){
                                openReader(item, context, false)
                            } else{ // 数据库里也没有就去详情页
                                openDetail(item, context, false)
                            }
                        }
                        // A failed lookup still opens the reader rather than the detail page.
                        onError {
                            openReader(item, context, false)
                        }
                    }
        }
    }

    /**
     * Same branching as toRead, but it launches the player. The callback gets 0 when the player
     * opens and 1 when the detail page opens, always before the launch.
     */
    fun toAudioRead(item: Book, context: Context, callback: (from: Int) -> Unit){
        if(item.lastReadTime > 0){ // 毫无阻碍地进入阅读器
            callback.invoke(0)
            openReader(item, context, true)
            return
        } else{
            // 存储里没有的话，看看数据库里有没
            Observable.just(item)
                    .map(LastReadTimeSyncPredicate(item))
                    .compose(LifecycleTransformers.ioMainTransformer())
                    .subscribeEx {
                        onSuccess {
                            if(it){
                                callback.invoke(0)
                                openReader(item, context, true)
                            } else{ // 数据库里也没有就去详情页
                                callback.invoke(1)
                                openDetail(item, context, true)
                            }
                        }
                        onError {
                            callback.invoke(0)
                            openReader(item, context, true)
                        }
                    }
        }
    }

    private fun openReader(book: Book, context: Context, audioMode: Boolean){
        book.ntuModel.route = NtuRoute.READER.value
        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
        val entrance = BookReadEntrance(book.bookId, ntuModel = book.ntuModel)
        // A book opened from an audio entry starts in the player, any other in the reader.
        if (audioMode) ActivityLauncher.startAudio(context, "store", entrance)
        else ActivityLauncher.startReader(context, entrance)
    }

    /**
     * Unlike toRead, a book with readChapterId of 3 or more goes straight to the reader. Otherwise
     * the repository value is synced in, and a value below 3 or an error shows the preview.
     */
    fun toPreviewRead(item: Book, context: Context){
        if (item.readChapterId >=3) {
            openReader(item, context, false)
            return
        }
        Observable.just(item)
                .map(ChapterSyncPredicate(item))
                .compose(LifecycleTransformers.ioMainTransformer())
                .subscribeEx {
                    onSuccess {
                        if (it) {
                            openReader(item, context, false)
                        } else {
                            rememberBook(item, context)
                        }
                    }
                    onError {
                        rememberBook(item, context)
                    }
                }

    }

    /**
     * audioMode only decides whether the detail page shows its audio action.
     */
    private fun openDetail(book: Book, context: Context, audioMode: Boolean){
        book.ntuModel.route = NtuRoute.DETAIL.value
        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
        val entrance = BookDetailEntrance(book.bookId,
                book.bookTitle ?: "", book.ntuModel,
                showAudioAction = audioMode, showRecId = book.showRecId, showShortComment = book.showShortComment)
        ActivityLauncher.startBookDetail(context, entrance)
    }

    /**
     * Null when no preview book was cached or the soft reference was cleared.
     */
    fun getCachedBook(): Book? {
        return cachedBook?.get()
    }
}
