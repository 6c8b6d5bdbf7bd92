/*
 * Keeps keyed shelf listeners, broadcasts shelf events to them, and adds books to the shelf.
 * addShelf passes a book through AddShelfMapper, which marks it shelved, stamps the times, sets
 * the tracking source and add type, records an ADD action and saves the book. The mapper's
 * (bookId, time) pair then goes to onBookAdded, which fans it out to every registered listener.
 * The manager implements IBookShelfListener itself, so callers can fire events on it as on any
 * listener.
 */
package com.daltedex.literaturemodule.book.shelf

import android.text.TextUtils
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtra
import io.reactivex.Observable
import io.reactivex.functions.Function

object BookShelfManager : IBookShelfListener {

    /**
     * Keyed by an arbitrary owner object, so registering again under the same key replaces the
     * earlier listener.
     */
    private val listeners = HashMap<Any, IBookShelfListener>()

    fun addListener(key: Any, listener: IBookShelfListener) {
        listeners[key] = listener
    }

    override fun onBookAdded(bookId: Long, addTime: Long) {
        // Iterates over a copy, so a listener that adds or removes listeners during dispatch does
        // not modify the map being iterated.
        HashMap(listeners).run {
            forEach {
                it.value.onBookAdded(bookId, addTime)
            }
            clear()
        }
    }

    override fun onEditModeChanged(editMode: Boolean) {
        HashMap(listeners).run {
            forEach {
                it.value.onEditModeChanged(editMode)
            }
            clear()
        }
    }

    override fun onBooksRemoved(bookIds: List<Long>) {
        HashMap(listeners).run {
            forEach {
                it.value.onBooksRemoved(bookIds)
            }
            clear()
        }
    }

    fun removeListener(key: Any) {
        listeners.remove(key)
    }

    /**
     * 添加到书架，ntu可空
     */
    fun addShelf(book: Book, ntuModel: NtuModel? = null, autoShelf: Boolean = false) {
        Observable.just(book)
            .map(AddShelfMapper(ntuModel, autoShelf))
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                onNext {
                    BookShelfManager.onBookAdded(it.first, it.second)
                }
                onError {

                }
            }

    }

    class AddShelfMapper(private val model: NtuModel?, private val autoShelf: Boolean) : Function<Book, Pair<Long, Long>> {
        override fun apply(it: Book): Pair<Long, Long> {
            val time = System.currentTimeMillis()
            it.shelfed = true
            it.crs = 0
            it.shelfTime = time
            it.lastTime = time
            val bookDbExtra = it.bookDBExtra ?: BookExtra()
            // An explicit model takes priority over the book's own. For example, with an empty
            // src, isCrs 1 and ntu "7", src becomes "100_7"; any other isCrs gives "002_7".
            val finalModel = model ?: it.ntuModel
            val src = if (TextUtils.isEmpty(finalModel.src)) {
                if (finalModel.isCrs == 1) "100_${finalModel.ntu}" else "002_${finalModel.ntu}"
            } else {
                finalModel.src
            }
            bookDbExtra.ntuSrc = src
            // The add type is set on the extra, on the chosen model and on the book's own model,
            // so all three agree even when finalModel is the passed-in one: 1 for automatic, 2 for
            // manual.
            if (autoShelf) {
                bookDbExtra.autoShelfed = true
                bookDbExtra.addShelfType = 1
                finalModel.addToShelfType = 1
                it.ntuModel.addToShelfType = 1
            } else {
                bookDbExtra.autoShelfed = false
                bookDbExtra.addShelfType = 2
                finalModel.addToShelfType = 2
                it.ntuModel.addToShelfType = 2
            }
            // Reassigns the extra so that a newly created BookExtra is attached to the book before
            // it is saved.
            it.bookDBExtra = bookDbExtra
            ReadingRecorder.recordReadAction(NtuAction.ADD, it.bookId, finalModel)
            BookRepository.getInstance().updateBookStatus(it)
            return Pair(it.bookId, time)
        }
    }
}
