/*
 * Shows one book's detail page as a RecyclerView list, lets the user add the book to the shelf or
 * open it in the reader or audio player, and reports the book's local download state to a
 * DownloadStatusListener. create() fills in the result, book id, listen mode and callback before
 * the fragment is shown. onActivityCreated then builds the list rows and loads the stored Book on
 * an IO thread to set the shelf and download state. Download changes arrive from the repository
 * listener, the "BOOK_DOWNLOAD" bus event and a network reconnect, and each ends in the callback's
 * status code 0, 1 (with progress text) or 2. Registrations with the ticket delegate, shelf
 * manager, network receiver and book repository are undone in onDestroyView.
 */
package com.daltedex.literaturemodule.book.detail

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.bean.BooKDownLoadEvent
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.utils.NetworkReceiver
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.adapter.DetailRecyclerAdapter
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookRecInfo
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.ticket.callback.TicketCallback
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager as OffsetLinearLayoutManager
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.frag_book_detail.*

/**
 * 本书详情
 */
class BookDetailFragment : BaseMvpFragment<MvpBinder>(), MvpContract, View.OnClickListener, IBookShelfListener, TicketCallback {

    private var layoutManager: OffsetLinearLayoutManager? = null
    private var networkReceiver: NetworkReceiver? = null
    // Set when the network drops and cleared after the next reconnect has refreshed the download
    // state, so a reconnect refreshes only after a disconnect was seen.
    private var fromShelf: Boolean = false

    private var bookDisposable: Disposable? = null
    private var bookListener: BookRepository.BookDownloadListener? = null

    private var bookId: Long = 0

    // Becomes true once onActivityCreated has filled the adapter; onResume resumes the layout
    // manager only after that.
    private var hasDetail: Boolean = false

    private var shelfed: Boolean = false
    // With audio supported, true puts listening on the main bookRead button and reading on
    // bookOptRead; false swaps the two.
    private var listenEntry: Boolean = false
    // True only when audio is enabled globally and the detail has supportAudio == 1; computed once
    // in create().
    private var audioSupported: Boolean = false

    // Receives download status codes: 0 from requestDetail, 1 with progress text from
    // notifyStatus, and 2 from showReadableState. It also receives the list's scroll offset.
    private var callback: DownloadStatusListener? = null
    private var bookDetailResult: BookDetailResult? = null

    private var adapter: DetailRecyclerAdapter? = null

    // Starts empty and is replaced by the detail's model in create() and again in
    // onActivityCreated; it is passed to the reader, audio and shelf calls.
    private var ntuModel: NtuModel = NtuModelBuilder.createEmpty()

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_book_detail
    }

    override fun initNetworkListener() {
        registerBookListener()
        activity?.let {
            networkReceiver = NetworkReceiver(it, object : NetworkReceiver.NetworkStateListener {
                override fun onConnected() {
                    // 断网后重新联网时刷新下载状态
                    HandlerUtils.getMainHandler().post(Runnable {
                        if (fromShelf) {
                            refreshDownloadState()
                            fromShelf = false
                        }
                    })
                }

                override fun onDisconnected() {
                    fromShelf = true
                }
            })
        }
    }

    // Creates the download listener once and keeps it in bookListener, then adds it to the
    // repository. Each callback ignores ids other than bookId, so other books' downloads leave
    // this page alone. A start reports progress "0.0", a success reports code 2 and an error
    // reports code 0.
    private fun registerBookListener() {
        if (bookListener == null) {
            bookListener = object : BookRepository.BookDownloadListener {
                override fun onDownloadStart(id: Long) {
                    if (id == bookId) notifyStatus("0.0")
                }

                override fun onDownloadSuccess(id: Long) {
                    if (id == bookId) showReadableState()
                }

                override fun onDownloadError(id: Long) {
                    if (id == bookId) requestDetail()
                }

                override fun onDownloadProgress(id: Long, p: String) {
                    if (id == bookId) {
                        notifyStatus(p)
                    }
                }
            }
        }

        BookRepository.getInstance().addDownloadListener(bookListener!!)
    }

    override fun initViews() {
        layoutManager = OffsetLinearLayoutManager(context, recycler, 0)
        layoutManager?.orientation = LinearLayoutManager.VERTICAL

        recycler.setHasFixedSize(false)

        adapter = DetailRecyclerAdapter()
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter

        // Forwards the list's current vertical scroll offset through onDownloadProgress on every
        // scroll.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                callback?.onDownloadProgress(recycler.computeVerticalScrollOffset())
            }
        })

        // Disposes any earlier subscription before subscribing again, so repeated initViews calls
        // keep a single bus subscription.
        bookDisposable?.dispose()
        bookDisposable = RxEventBus.getInstance().toObservable("BOOK_DOWNLOAD", BooKDownLoadEvent::class.java)
                .subscribe {
                    if (it == null) return@subscribe
                    if (it.bookId == bookId) refreshDownloadState()
                }

        // isListen records whether the main bookRead button opens audio. It ends false both in the
        // non-listen branch and when audio is unsupported.
        var unlocked: Boolean = true
        var isListen: Boolean = true
        // With audio, the bottom option bar replaces the single shelf button, and the listen
        // entrance is tracked as shown on each initViews.
        if (audioSupported) {
            bookOpt.visibility = View.VISIBLE
            bookShelf.visibility = View.GONE

            if (listenEntry) {
                ivBookAudio.visibility = View.VISIBLE
                tvBookRead.text = ResUtils.getString2(R.string.joy_audio_006)
                bookOptRead.setText(R.string.joy_ongoing_017)
                bookOptRead.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_book_detail_opt_read, 0, 0)
            } else {
                bookOptRead.setText(R.string.joy_audio_010)
                bookOptRead.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_book_detail_opt_audio, 0, 0)
                isListen = false
            }
            trackListenEntrance(true)
            ReadingRecorder.recordListenAction(NtuAction.LISTEN_SHOW, bookId, ntuModel)
        } else {
            isListen = false
        }

        // When the main button opens the reader, its label depends on reading history. A
        // lastReadTime of 0, or no detail, gives unlocked = true and joy_detail_003. Any positive
        // time gives false and joy_detail_021.
        if (!isListen) {
            var latest = bookDetailResult
            var detail = latest?.bookDetail
            var lastReadTime = if (detail != null) detail.lastReadTime else 0L
            unlocked = if (lastReadTime > 0) false else true
            tvBookRead.text = if (unlocked) ResUtils.getString2(R.string.joy_detail_003) else ResUtils.getString2(R.string.joy_detail_021)
            // The ticket entry is shown when the delegate allows it for this book, with unlocked
            // as the default; it is never shown when the main button opens audio.
            if (UnlockTicketDelegate.isUnlockedOrDefault(bookId, unlocked)) {
                unlockTicket.visibility = View.VISIBLE
                trackUnlockTicket("show")
            }
        }

        bookRead.setOnClickListener(this)

        bookOptRead.setOnClickListener(this)
        bookShelf.setOnClickListener(this)
        bookOptShelf.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Requires initViews to have created the adapter, since adapter!! throws otherwise.
        val result = bookDetailResult
        if (result != null) {
            val book = result.bookDetail
            // A result with no detail, or with book id 0, stops here, so loadBookInfo and the
            // ticket and shelf listener registration below are skipped.
            if (book == null || book.bookId == 0L) {
                Logger.logError(TAG, "onActivityCreated : param error !!! result$result")
                return
            }
            bookId = book.bookId
            ntuModel = book.ntuModel
            adapter!!.setItems(buildDetailItems(result))
            hasDetail = true
        }

        // Also reported when bookDetailResult is null; bookId is then whatever create() set, or 0.
        EventReporter.reportValue("path_book_detail", "key_book_detail_normal", "show_book_detail_$bookId")

        // Reads the stored Book in the background to set the shelf and download state.
        loadBookInfo(bookId)

        UnlockTicketDelegate.addListener(this, this)
        BookShelfManager.addListener(this, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        UnlockTicketDelegate.removeListener(this)
        BookShelfManager.removeListener(this)
        activity?.let {
            networkReceiver?.unregister(it)
        }
        bookDisposable?.dispose()
        // The listener is removed and cleared after the downloads are cancelled, so a later
        // registerBookListener creates a fresh one.
        BookRepository.getInstance().cancelDownloads()
        bookListener?.let {
            BookRepository.getInstance().removeDownloadListener(it)
            bookListener = null
        }
    }

    override fun onResume() {
        super.onResume()
        // The page location is "bottom" when the layout manager stacks from the end, otherwise
        // "top".
        val lastBottom = layoutManager?.stackFromEnd == true
        EventReporter.reportPath("path_book_detail", mutableMapOf<String, Any>(
                "key_book_detail" to "show_book_detail_$bookId",
                "key_page_location" to if (lastBottom) "bottom" else "top"))

        if (hasDetail) layoutManager?.onResume()
    }

    // Builds rows in a fixed order: type 0 for the detail, an optional type 2 for recommendations,
    // and type 1 last. Every row wraps the same detail object.
    private fun buildDetailItems(result: BookDetailResult): List<MultiItemData> {
        val list = mutableListOf<MultiItemData>()
        list.add(MultiItemData(result.bookDetail!!, 0))
        val showShortOffer = result.bookDetail?.showShortComment
        if (EzUtil.isHighSkuGuideEligible() || !showShortOffer.isNullOrBlank()) {
            // A non-blank short comment is prepended as a BookRecInfo with an empty first value,
            // changing the detail object itself; a null recommendations list stays null. Example:
            // recommendations [a, b] and comment "x" give [x, a, b] plus a type 2 row. With
            // neither eligibility nor a comment, no type 2 row is added.
            result.bookDetail?.let { detail ->
                if (!showShortOffer.isNullOrBlank()) detail.recommendations = detail.recommendations?.let { listOf(BookRecInfo("", showShortOffer)) + it }
                if (!detail.recommendations.isNullOrEmpty()) {
                    list.add(MultiItemData(result.bookDetail!!, 2))
                }
            }
        }
        list.add(MultiItemData(result.bookDetail!!, 1))
        return list
    }

    // These three helpers map download events onto callback codes 1, 0 and 2; nothing happens when
    // callback is null.
    private fun notifyStatus(status: String) {
        callback?.onDownloadStatusChange(1, status)
    }

    private fun requestDetail() {
        callback?.onDownloadStatusChange(0, "")
    }

    private fun showReadableState() {
        callback?.onDownloadStatusChange(2, "")
    }

    private fun addBookToShelf() {
        bookDetailResult?.bookDetail?.let {
            BookShelfManager.addShelf(it, ntuModel)
        }
    }

    // Reacts only to this fragment's book: it marks the book shelved, redraws the buttons and
    // shows a toast. requireContext throws if the fragment is detached.
    override fun onBookAdded(bookId: Long, addTime: Long) {
        if (bookId == this.bookId) {
            shelfed = true
            updateShelfState()

            CustomToastUtils.showIconToast(requireContext(), getString(R.string.joy_store_009), R.drawable.ic_added_to_lib)
        }
    }

    private fun loadBookInfo(bookId: Long) {
        // BookIdMapper runs on Schedulers.io(), and the resulting Book is handled on the main
        // thread.
        Observable.just(bookId).map(BookIdMapper(bookId)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Book> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(t: Book) {
                        shelfed = t.shelfed
                        updateShelfState()
                        refreshDownloadState()
                    }

                    // A missing book makes BookIdMapper throw. The error arrives here and is
                    // ignored, so the shelf and download state keep their defaults.
                    override fun onError(e: Throwable) {

                    }

                })
    }

    // A shelved book hides the add view, shows the added view and dims bookOptShelf to 40% opacity
    // with the added label and icon. Otherwise the reverse applies.
    private fun updateShelfState() {
        if (shelfed) {
            bookShelfAdd.visibility = View.GONE
            bookShelfAdded.visibility = View.VISIBLE
            bookOptShelf.alpha = 0.4f
            bookOptShelf.text = ResUtils.getString2(R.string.joy_shelf_018)
            bookOptShelf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_book_detail_opt_added, 0, 0)
        } else {
            bookShelfAdd.visibility = View.VISIBLE
            bookShelfAdded.visibility = View.GONE
            bookOptShelf.alpha = 1f
            bookOptShelf.text = ResUtils.getString2(R.string.joy_shelf_017)
            bookOptShelf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_book_detail_opt_add, 0, 0)

        }
    }

    // Does nothing once detached. It first resets the callback to code 0, then sets code 2 if the
    // stored book is downloaded, then refines the state by the download task's status.
    private fun refreshDownloadState() {
        if (activity == null) return
        requestDetail()
        var book = BookRepository.getInstance().getBookById(bookId)
        if (book != null && book.hasDownLoad) {
            showReadableState()
        }
        // When no task exists, the state set above stands.
        val task = BookRepository.getInstance().getDownloadTask(book?.bookId.toString())
        task?.let {
            var status = it.status.toString()
            if (status != null) {
                // Re-adding the listener lets progress keep arriving, and the current small-file
                // bytes are reported right away.
                if (TextUtils.equals("3", status)) {    //正在下载
                    bookListener?.let {
                        BookRepository.getInstance().addDownloadListener(it)
                        notifyStatus(BookRepository.getInstance().formatProgress(task.smallFileSoFarBytes, task.smallFileTotalBytes))
                    }
                } else if (TextUtils.equals("-2", status) || TextUtils.equals("-1", status)) {  //下载失败/取消，continue download
                    bookListener?.let {
                        BookRepository.getInstance().addDownloadListener(it)
                        notifyStatus(BookRepository.getInstance().formatProgress(task.smallFileSoFarBytes, task.smallFileTotalBytes))
                        // The same task object is reused and started again after its current
                        // progress is shown.
                        task.reuse()
                        task.start()
                    }

                } else if (TextUtils.equals("-3", status)) {
                    // For "-3" the page becomes readable only if the stored book is marked
                    // downloaded; any other status is treated as readable.
                    if (book != null && book.hasDownLoad) {
                        showReadableState()
                    }
                } else {
                    showReadableState()
                }
            }
        }
    }

    /**
     * 只用一次
     */
    private class BookIdMapper(private val bookId: Long) : Function<Long, Book> {
        /**
         * Ignores the mapped value t and reads the captured bookId. The !! throws when the
         * repository has no such book, and loadBookInfo's onError receives that error.
         */
        override fun apply(t: Long): Book {
            return com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository.getInstance().getBookById(bookId)!!
        }
    }

    companion object {
        private const val TAG = "BookDetailFragment"
        /**
         * Sets the fields that the lifecycle methods read; bookId becomes 0 when the result has no
         * detail.
         */
        fun create(result: BookDetailResult, listenEntry: Boolean, callback: DownloadStatusListener): BookDetailFragment {
            var fragment = BookDetailFragment()
            fragment.bookDetailResult = result
            fragment.bookId = result.bookDetail?.bookId ?: 0L
            fragment.ntuModel = result.bookDetail?.ntuModel ?: fragment.ntuModel
            fragment.listenEntry = listenEntry
            fragment.audioSupported = EzUtil.isAudioEnabled() && result.bookDetail?.supportAudio == 1
            fragment.callback = callback
            return fragment
        }
    }

    private fun trackListenEntrance(show: Boolean) {
        // source is 1 for the listen entry and 3 otherwise; show selects the show or click event
        // name.
        EventReporter.reportPath(if (show) "listen_entrance_show" else "listen_entrance_click", mutableMapOf<String, Any>(
                "source" to if (listenEntry) 1 else 3,
                "bookid" to bookId))
    }

    // The shelf buttons do nothing once the book is shelved. bookRead opens audio only when audio
    // is supported and listenEntry is true. bookOptRead opens audio only when audio is supported
    // and listenEntry is false. Every other case opens the reader with "BOOK_FROM_DETAIL".
    override fun handleClick(v: View) {
        when (v.id) {
            R.id.bookShelf, R.id.bookOptShelf -> {
                if (!shelfed) {
                    EventReporter.reportValue("path_book_detail", "key_book_detail", "click_book_detail_add_shelf_$bookId")
                    addBookToShelf()
                }
            }
            R.id.bookRead -> {
                // A ticket click is tracked only while the ticket entry is visible, before either
                // screen opens.
                if (unlockTicket.getVisibility() == View.VISIBLE) {
                    trackUnlockTicket("click")
                }
                if (audioSupported && listenEntry) {
                    trackListenEntrance(false)
                    ReadingRecorder.recordListenAction(NtuAction.LISTEN_CLICK, bookId, ntuModel)
                    ActivityLauncher.startAudio(
                        v.context,
                        "detail", BookReadEntrance(bookId, ntuModel = ntuModel))
                } else {
                    EventReporter.reportValue("path_book_detail", "key_book_detail", "click_book_detail_read_$bookId")
                    ActivityLauncher.startReader(v.context, BookReadEntrance(bookId, ntuModel = ntuModel), "BOOK_FROM_DETAIL")
                }
            }
            R.id.bookOptRead -> {
                if (audioSupported && !listenEntry) {
                    trackListenEntrance(false)
                    ReadingRecorder.recordListenAction(NtuAction.LISTEN_CLICK, bookId, ntuModel)
                    ActivityLauncher.startAudio(v.context, "detail_icon",
                            BookReadEntrance(bookId, ntuModel = ntuModel))
                } else {
                    EventReporter.reportValue("path_book_detail", "key_book_detail", "click_book_detail_read_$bookId")
                    ActivityLauncher.startReader(v.context, BookReadEntrance(bookId, ntuModel = ntuModel), "BOOK_FROM_DETAIL")
                }
            }
        }
    }

    // Hides the ticket entry when the delegate reports false; true leaves its visibility
    // unchanged.
    override fun onResult(unlocked: Boolean) {
        if (!unlocked) unlockTicket?.visibility = View.GONE
    }

    // Reports the book id, the delegate's latest expire days and the action, which is "show" from
    // initViews or "click" from handleClick.
    private fun trackUnlockTicket(action: String) {
        EventReporter.reportPath("unlock_ticket_book_detail_entrance", mutableMapOf<String, Any>(
                "bookid" to bookId,
                "day" to UnlockTicketDelegate.getLatestExpireDays(),
                "action" to action))
    }
}
