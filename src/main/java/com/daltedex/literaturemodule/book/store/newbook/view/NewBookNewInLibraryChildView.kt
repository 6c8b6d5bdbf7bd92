/*
 * Shows one rank's list of new library books in a RecyclerView and pages in more books from the
 * store service as the user scrolls. bindEntity seeds the list from an entity and stores its type
 * and rank position. After that, the adapter's load-more listener bumps pageIndex and calls
 * loadData, which asks NewBookRepository for that page and appends the result through addBooks.
 * Every book gets the entity type stamped on it before it is added. A click on a row records
 * tracking events and opens the book detail screen.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.network.retrofit.RetrofitHolder as RetrofitProvider
import com.daltedex.library.net.model.HttpResultFunc as HttpResultMapper
import com.daltedex.library.stat.event.EventTracker
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.library.utils.rx.subscribeEx as subscribeBy
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.booklist.NewBookBestRecommendListResult
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.book.store.service.StoreService
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.global.log.AppLogger
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.literaturemodule.view.LoadMoreFooterView as CustomLoadMoreView

import io.reactivex.Observable

import java.text.SimpleDateFormat
import java.util.Locale

class NewBookNewInLibraryChildView : ConstraintLayout {


    /**
     * Passes a null attribute set to the two-argument constructor, which does the inflation and
     * list setup.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Property initializers run before this body, so loadMoreView already exists when
     * setupRecyclerView uses it. The layout must be inflated first because setupRecyclerView looks
     * up its views by id.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        View.inflate(context, R.layout.layout_new_book_new_in_library_child, this)
        setupRecyclerView(findViewById(R.id.rv_store_books))
    }

    /**
     * Set in setupRecyclerView during construction; addBooks and onBookClicked rely on it being
     * initialized.
     */
    private lateinit var mAdapter: NewBookAdapter3
    /**
     * Rank position from bindEntity, sent with every page request.
     */
    private var rankPosition = 0
    private val logTag = "LibraryChildView"
    /**
     * Type of the bound entity, -1 until bindEntity runs; loadData maps 1 to book type 2 and any
     * other value to 3.
     */
    private var entityType = -1
    private val bookList = mutableListOf<Book>()
    private val repository: NewBookRepository = NewBookRepository()
    /**
     * Starts at 1, and the load-more listener increments it before loading, so the first request
     * asks for page 2.
     */
    private var pageIndex = 1
    private val loadMoreView = CustomLoadMoreView()

    /**
     * Reads the book from the adapter's data at the clicked position. A book without a title opens
     * the detail screen with an empty title.
     */
    private fun onBookClicked(position: Int) {
        val book = mAdapter.data[position]
        EventTracker.record("path_new_book_page", "key_new_book_page_click",
                "library_${entityType}_click_${book.bookId}")
        // Set before tracking so both the click trace and the detail entrance carry the detail
        // route.
        book.ntuModel.route = NtuRoute.DETAIL.value
        NtuActionTracer.track(NtuAction.CLICK,
                book.bookId,
                book.ntuModel)
        BookNavigator.openBookDetail(context, BookDetailEntrance(book.bookId, book.bookTitle
                ?: "", book.ntuModel))
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // The layout manager also receives the same list, looked up by id as a NestRecyclerView.
        recyclerView.layoutManager = NtuLinearlayoutManager(context, findViewById<NestRecyclerView>(R.id.rv_store_books))
        // With no item animator, appended pages are not animated.
        recyclerView.itemAnimator = null
        recyclerView.isNestedScrollingEnabled = false
        mAdapter = NewBookAdapter3().apply {
            setLoadMoreView(loadMoreView)
            setEnableLoadMore(true)
            // Load-more fires when the list is scrolled to within five items of its end, before
            // the last row shows.
            setPreLoadNumber(5)
            setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
                // Incremented before loading; onError in loadData steps it back so a retry
                // requests the same page.
                pageIndex++
                loadData()
            }, recyclerView)
        }
        recyclerView.adapter = mAdapter
        mAdapter.setOnItemClickListener { _, _, position ->
            onBookClicked(position)
        }
        // The NestRecyclerView's own load-more hook gets a listener that does nothing, so paging
        // runs only through the adapter listener above.
        findViewById<NestRecyclerView>(R.id.rv_store_books).setOnLoadMoreListener(EmptyLoadMoreListener)
    }

    private object EmptyLoadMoreListener : NestRecyclerView.OnLoadMoreListener {
        override fun onLoadMore() {
        }

    }

    /**
     * Empty lists are ignored; otherwise the books go both into bookList and onto the end of the
     * adapter's data.
     */
    private fun addBooks(list: List<Book>) {
        if (list.isNotEmpty()) {
            bookList.addAll(list)
            mAdapter.addData(list)
        }
    }

    /**
     * Requests page pageIndex for rankPosition and appends the result. Example: entityType 1 sends
     * book type 2, entityType 2 sends 3, and the unbound -1 also sends 3.
     */
    private fun loadData() {

        AppLogger.log(logTag, "加载数据 $rankPosition  $pageIndex")
        repository.fetchBestRecommend(context, rankPosition, if (entityType == 1) 2 else 3, pageIndex)
                .subscribeBy {
                    onSubscribe {

                    }
                    onSuccess {
                        AppLogger.log(logTag, "加载数据成功 $rankPosition  $pageIndex  ${it.lastPage}")
                        // A page not marked last re-arms load-more; the last page ends it, so no
                        // further requests are made.
                        if (!it.lastPage)
                            mAdapter.loadMoreComplete()
                        else
                            mAdapter.loadMoreEnd()
                        // Fetched books take the entity type, so they carry the same type as the
                        // books seeded by bindEntity.
                        it.books.forEach { book -> book.type = entityType }
                        addBooks(it.books)
                    }
                    onComplete {  }
                    onError {
                        // Undoes the increment so the next attempt asks for the failed page again;
                        // e.g. when page 3 fails, pageIndex returns to 2 and the retry bumps it
                        // back to 3.
                        pageIndex--
                        mAdapter.loadMoreFail()
                    }
                }

    }

    /**
     * A null entity or an empty book list hides the view, while a null book list leaves it visible
     * and empty. The rank position is stored only for a non-null entity, after any books have been
     * added.
     */
    fun bindEntity(entity: NewBookEntity2?, rankPosition: Int) {
        if(entity == null){
            visibility = View.GONE
            return
        }
        entityType = entity.type
        entity.books?.let {
            if (it.isEmpty()) {
                visibility = View.GONE
            } else {
                it.forEach { book ->
                    book.type = entity.type
                }
                addBooks(it)
            }
        }
        this.rankPosition = rankPosition
    }

    /**
     * Starts with no data. Rows of item type 1 and 2 get their own layouts, and rows of any other
     * type are bound with nothing.
     */
    private class NewBookAdapter3 : BaseNovelMultiItemQuickAdapter<Book, BaseViewHolder>(null) {

        init {
            addItemType(1, R.layout.item_new_book_new_in_library_add)
            addItemType(2, R.layout.item_new_book_new_in_library_update)
        }

        /**
         * Type 1 shows the classification name in a formatted string plus the title. Type 2 shows
         * the title, the newest chapter in a formatted string and a short update date. For a null
         * book nothing is set.
         */
        override fun convert(helper: BaseViewHolder, book: Book?) {
            AppLogger.log("LibraryChildView", "Tab ${helper.itemViewType} 加载 ${helper.adapterPosition}")
            when (helper.itemViewType) {
                1 -> {
                    book?.let {
                        helper.getView<TextView>(R.id.tv_b_class).text = mContext.getString(R.string.new_book_add_b_class, book.bookBClassificationName)
                        helper.getView<TextView>(R.id.tv_title).text = book.bookTitle
                    }
                }
                2 -> {
                    book?.let {
                        helper.getView<TextView>(R.id.tv_title).text = book.bookTitle
                        helper.getView<TextView>(R.id.tv_update).text = mContext.getString(R.string.new_book_add_update_chapter, book.bookChapterTitleNewest)
                        helper.getView<TextView>(R.id.tv_date).text = formatDate(book.bookLatestUpdateTime)
                    }
                }
                else -> {
                }
            }
        }

        /**
         * Parses a timestamp of the form yyyy-MM-dd HH:mm:ss and returns only the month and day as
         * MM-dd. Null, empty or unparsable input gives an empty string.
         */
        private fun formatDate(rawDate: String?): String {
            if (TextUtils.isEmpty(rawDate)) {
                return ""
            }

            var dateFormat = ""

            try {

                val rawTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

                dateFormat = SimpleDateFormat("MM-dd", Locale.CHINA).format(rawTimeFormat.parse(rawDate))

            } catch (exception: Exception) {
                return ""
            }

            return dateFormat
        }


    }

    /**
     * Builds the store service from the shared Retrofit instance when it is created; each child
     * view owns one.
     */
    class NewBookRepository {

        private val service: StoreService = RetrofitProvider.retrofit.create(StoreService::class.java)

        /**
         * Sends the auth token with the rank position, book type and page, maps the response
         * through HttpResultMapper, then applies the lifecycle binding for the given context and
         * the scheduler transformer. The callbacks in loadData update the adapter directly, so
         * they depend on that scheduler step.
         */
        fun fetchBestRecommend(context: Context, rankPosition: Int, bookType: Int, pageIndex: Int): Observable<NewBookBestRecommendListResult> {
            return service.fetchNewBookBestRecommend(AccountUtil.getAuthToken(), rankPosition, bookType, pageIndex)
                    .map(HttpResultMapper())
                    .compose(SchedulerUtils.bindLifecycle(context))
                    .compose(SchedulerUtils.schedulerIO2Main())
        }

    }
}
