/*
 * Loads the user's reading records from the model and reconciles each one with the locally stored
 * book. When audio is enabled, it merges in listening records ordered by listen time and attaches
 * an ntuModel to every entry before handing the list to the view. The resulting list is cached in
 * `items`. The other callbacks refresh, delete or shelve entries by their position in that cache.
 * They return early while `items` is still null, so `onDeleteStart` must succeed first.
 */
package com.daltedex.literaturemodule.user.mine.record.presenter

import android.text.TextUtils
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtra
import com.daltedex.literaturemodule.data.net.api.AutoDownloadHelper
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.DataWrapperKind
import com.daltedex.literaturemodule.user.mine.record.contract.RecordEditView
import com.daltedex.literaturemodule.user.mine.record.contract.RecordListView
import com.daltedex.literaturemodule.user.mine.record.contract.RecordModel
import com.daltedex.literaturemodule.user.mine.record.model.ReadingRecordModel
import io.reactivex.Observable
import java.text.SimpleDateFormat
import java.util.Locale

class ReadingRecordPresenter : BasePresenter<RecordListView, RecordModel>(), RecordEditView {

    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every mapping step,
     * so each format call locks on it.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    /**
     * Cached copy of the list last shown by the view; positions passed to the callbacks below
     * index into it.
     */
    private var items: ArrayList<DataWrapper>? = null

    override fun getModelClass(): Class<out RecordModel> {
        return ReadingRecordModel::class.java
    }

    /**
     * Returns without subscribing when there is no model; the heavy reconciliation runs inside
     * map, before the scheduler compose.
     */
    override fun onDeleteStart() {
        val subscription = model?.fetchRecords()
                ?.compose(RxUtils.bindUntilDestroy(view))
                ?.map {
                    val dataWrapperList = ArrayList<DataWrapper>()
                    for (book in it.readingRecordList) {
                        // When a local copy exists, its shelf state, extras and last read time
                        // override those in the fetched record.
                        val localBook = BookRepository.getInstance().getBookById(book.bookId)
                        if (localBook != null) {
                            book.shelfed = localBook.shelfed
                            book.bookDBExtra = localBook.bookDBExtra
                            book.lastReadTime = localBook.lastReadTime
                            // Remote progress is merged only while the local progress is not
                            // flagged as uploaded, and the chapter only moves forward. For
                            // example, local 12 and remote 15 becomes 15 with the remote word
                            // length and title, while local 15 and remote 12 stays 15.
                            if (!localBook.recordUpload) {
                                if (localBook.readChapterId < book.lastReadChapterId) {
                                    localBook.readChapterId = book.lastReadChapterId
                                    localBook.readPageByteLength = book.readWordLen
                                    localBook.readChapterName = book.lastReadChapterTitle
                                }
                                if (!TextUtils.isEmpty(book.recordNtusrc)) {
                                    // Reuses the stored extra when present, so only ntuSrc is
                                    // replaced.
                                    val bookExtra = localBook.bookDBExtra ?: BookExtra()
                                    bookExtra.ntuSrc = book.recordNtusrc
                                    localBook.bookDBExtra = bookExtra
                                }
                                BookRepository.getInstance().updateBookStatus(localBook)
                            }
                        } else {
                            // With no local copy, the record itself is stored as an unshelved book
                            // whose progress is copied from the record fields.
                            book.shelfed = false
                            AutoDownloadHelper.updateAutoDownload(book)
                            book.readChapterId = book.lastReadChapterId
                            book.readPageByteLength = book.readWordLen
                            book.readChapterName = book.lastReadChapterTitle
                            BookRepository.getInstance().updateBookStatus(book)
                        }
                        // A zero or negative time leaves mLastReadTime untouched.
                        if (book.lastReadTime > 0) {
                            book.mLastReadTime = synchronized(dateFormat) { dateFormat.format(book.lastReadTime) }
                        }
                        dataWrapperList.add(DataWrapper(book, DataWrapperKind.ReadingRecord))
                    }
                    //听书记录按收听时间插入到阅读记录列表中
                    if (EzUtil.isAudioEnabled()) {
                        val books = BookRepository.getInstance().getBooksByLanguage()
                        // Each audio book is inserted before the first entry with a strictly
                        // smaller time. For example, times [90, 50, 20] and a listen time of 60
                        // give index 1 and [90, 60, 50, 20]. A listen time of 10 finds nothing and
                        // is appended, and an equal time lands after the existing entry.
                        for (book: Book in books) {
                            var idx = -1
                            book.showAudioRecord = true
                            book.mLastReadTime = synchronized(dateFormat) { dateFormat.format(book.lastListenTime) }
                            for (i: Int in dataWrapperList.indices) {
                                // Every entry added above wraps a Book, so this cast holds. Audio
                                // entries inserted earlier are compared by their listen time.
                                val recordBook = dataWrapperList[i].value as Book
                                val lastTime = if (recordBook.showAudioRecord) {
                                    recordBook.lastListenTime
                                } else {
                                    recordBook.lastReadTime
                                }
                                if (book.lastListenTime > lastTime) {
                                    idx = i
                                    break
                                }
                            }
                            if (idx >= 0) {
                                dataWrapperList.add(idx, DataWrapper(book, DataWrapperKind.ReadingRecord))
                            } else {
                                dataWrapperList.add(DataWrapper(book, DataWrapperKind.ReadingRecord))
                            }
                        }
                    }

                    dataWrapperList
                }
                ?.compose(RxUtils.schedulerIO2Main()) ?: return
        subscribeEx(subscription,
                {
                    onSuccess {
                        // An empty result only hides loading; `items` keeps its previous value and
                        // the view gets no records.
                        if (it.isEmpty()) {
                            view?.hideLoading()
                        } else {
                            val builder = NtuModelBuilder.newRequest()
                            builder.withEntranceAndLayout(NtuEntrance.READING_RECORD, NtuLayout.MULTI_1R)
                            // Model keys are 1-based list positions, matching `key = index+1`
                            // below. A position missing from the map gets createEmpty().
                            builder.addPageRange(1, it.size+1)
                            val responseMap = builder.buildModels()
                            it.forEachIndexed { index: Int, dataWrapper: DataWrapper ->
                                val key = index+1
                                val book = dataWrapper.value
                                if (book is Book) {
                                    val ntuModel = responseMap[key] ?: NtuModelBuilder.createEmpty()
                                    book.ntuModel = ntuModel
                                    book.ntuModel.isCrs = book.crs
                                    // The src precedence is the record's recordNtusrc, then the
                                    // stored bookDBExtra.ntuSrc, then a prefix chosen by crs. For
                                    // example, ntu "abc" with crs 1 gives "100_abc", and any other
                                    // crs gives "002_abc".
                                    val recordNtusrc = (book as? ReadRecordBean)?.recordNtusrc
                                    if (!TextUtils.isEmpty(recordNtusrc)) {
                                        book.ntuModel.src = recordNtusrc!!
                                    } else {
                                        val ntuSrc = book.bookDBExtra?.ntuSrc
                                        if (TextUtils.isEmpty(ntuSrc)) {
                                            book.ntuModel.src = if (book.crs == 1) "100_" + book.ntuModel.ntu else "002_" + book.ntuModel.ntu
                                        } else {
                                            book.bookDBExtra?.ntuSrc?.let { src ->
                                                book.ntuModel.src = src
                                            }
                                        }
                                    }
                                }
                            }
                            // The cache is replaced only after every entry has its ntuModel, so
                            // later callbacks see complete entries.
                            items = it
                            view?.appendRecords(it)
                        }
                    }
                    onError {
                        view?.showToast(it.message ?: "")
                    }
                }
        )
    }

    /**
     * Does not delete anything; it refreshes one entry's progress from the local book and moves it
     * to the top. Out-of-range positions and non-Book entries are ignored.
     */
    override fun onItemRemoved(position: Int) {
        val items = items ?: return
        if (position >= items.size) return
        val book = items[position].value as? Book ?: return
        val subscription = Observable.just(book)
                .compose(RxUtils.bindUntilDestroy(view))
                .map {
                    val localBook = BookRepository.getInstance().getBookById(it.bookId)
                    if (localBook != null) {
                        // Audio entries copy the listen name, time and id, while reading entries
                        // copy the chapter title, time and id. Each copy happens only when the
                        // local name is non-null, so otherwise the entry keeps its old values.
                        if (it.showAudioRecord) {
                            if (localBook.listenAudioName != null) {
                                it.listenAudioName = localBook.listenAudioName
                                it.mLastReadTime = synchronized(dateFormat) { dateFormat.format(localBook.lastListenTime) }
                                it.listenAudioId = localBook.listenAudioId
                            }
                        } else {
                            if (localBook.readChapterName != null) {
                                it.lastReadChapterTitle = localBook.readChapterName
                                it.mLastReadTime = synchronized(dateFormat) { dateFormat.format(localBook.lastReadTime) }
                                it.lastReadChapterId = localBook.readChapterId
                            }
                        }
                    }
                    it
                }
                .compose(RxUtils.schedulerIO2Main())
        subscribeEx(subscription) {
            onSuccess {
                // Moving position 3 to the front shifts the former entries 0 to 2 down by one; the
                // view gets the old position to update.
                this@ReadingRecordPresenter.items!!.removeAt(position)
                this@ReadingRecordPresenter.items!!.add(0, DataWrapper(it, DataWrapperKind.ReadingRecord))
                view?.showRecords(this@ReadingRecordPresenter.items!!, position)
            }
            onError {

            }
        }
    }

    /**
     * Deletes one entry or, with `all`, every record. Errors in either path switch the view to its
     * empty state.
     */
    override fun onItemChecked(position: Int, all: Boolean) {
        val items = items ?: return
        if (position >= items.size) return

        val book = items[position].value as Book
        val bookId = book.bookId
        // A single audio entry is removed only from the local database, without calling the model.
        if (book.showAudioRecord && !all) {
            val subscription = Observable.just(bookId)
                    .map {
                        BookRepository.getInstance().deleteBook(bookId)
                    }
                    .compose(RxUtils.bindUntilDestroy(view))
                    .compose(RxUtils.schedulerIO2Main())
            subscription.subscribeNet {
                onSuccess {
                    // The cached list is changed only after the deletion succeeds, keeping
                    // positions aligned with the view.
                    this@ReadingRecordPresenter.items!!.removeAt(position)
                    view?.setLoadMoreState(all, position)
                }
                onError {
                    view?.showEmptyView()
                }
            }
            return
        }
        // The model call removes the record remotely; returns without subscribing when there is no
        // model.
        val itemSubscription = model?.removeRecord(bookId, all)
                ?.map {
                    // The map result is Unit; the step exists for the side effect of clearing all
                    // local books when everything was removed.
                    if (all) BookRepository.getInstance().clearBooks()
                }
                ?.compose(RxUtils.bindUntilDestroy(view))
                ?.compose(RxUtils.schedulerIO2Main()) ?: return
        itemSubscription.subscribeNet {
            onSuccess {
                // With `all`, the whole cache is emptied; otherwise only the one position is
                // dropped.
                if (all) this@ReadingRecordPresenter.items!!.clear() else this@ReadingRecordPresenter.items!!.removeAt(position)
                view?.setLoadMoreState(all, position)
            }
            onError {
                view?.showEmptyView()
            }
        }
    }

    /**
     * Marks the selected book as read and adds it to the shelf; non-Book entries are skipped by
     * the safe cast.
     */
    override fun onSelectionChanged(position: Int) {
        val items = items ?: return
        val book = items[position].value as? Book
        book?.let {
            it.hasRead = true
            BookShelfManager.addShelf(it)
        }
    }
}
