/*
 * Shows a paged list of books for one category or tag, with filters for word count, finished state
 * and sort order, and loads more pages as the user scrolls. The presenter answers through view
 * callbacks. showCategoryList handles the first result and fills both filter headers. showCategory
 * appends the next page. showCategoryTop and showCategoryMore replace the whole list. Filter taps
 * arrive through the showCategoryError, showCategoryEmpty, showCategoryPage and showCategoryBooks
 * callbacks. Each one updates a filter id and its summary label, then requests page 1 again. The
 * filter ids, page, totalPage and books are shared by every request and response. loadNextPage
 * raises page before it requests, and showEmpty lowers it again.
 */
package com.daltedex.literaturemodule.book.store.v2

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.bean.H5BookStoreCategory
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.category.BookFinished
import com.daltedex.literaturemodule.book.category.BookWordsNum
import com.daltedex.literaturemodule.book.category.CategoryBook
import com.daltedex.literaturemodule.book.category.CategoryView
import com.daltedex.literaturemodule.book.category.SortTitle
import com.daltedex.literaturemodule.book.category.adapter.CategoryAdapter
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.contract.IStoreCategoryPresenter
import com.daltedex.literaturemodule.book.store.contract.StoreCategoryView
import com.daltedex.literaturemodule.book.store.presenter.StoreCategoryPresenter
import com.daltedex.literaturemodule.book.store.v2.data.BookTag
import com.daltedex.literaturemodule.book.store.v2.data.StoreCategoryResult
import com.daltedex.literaturemodule.book.store.v2.view.CategoryHotTag
import com.daltedex.literaturemodule.book.store.v2.view.SecondaryCategoryHeaderView
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager as OffsetLinearLayoutManager
import com.daltedex.literaturemodule.view.LoadMoreFooterView

import kotlinx.android.synthetic.main.act_store_secondary_category_layout.*

import net.lucode.hackware.magicindicator.e.b_2

class StoreCategorySecondaryActivity : BaseMvpFragmentActivity<IStoreCategoryPresenter>(), StoreCategoryView, CategoryView, PageListener,
    CategoryHotTag.OnTagClickListener {
    /**
     * Also drives exposure tracking: resetExposure runs after each list rebind, and onResume runs
     * once data has loaded.
     */
    private var layoutManager: OffsetLinearLayoutManager? = null
    /**
     * Header built in code and added to the adapter as a list header. Its measured height becomes
     * scrollOffset.
     */
    private var headerView: SecondaryCategoryHeaderView? = null
    private var category: H5BookStoreCategory? = null
    private var titleBar: TitleBar? = null
    private var adapter: CategoryAdapter? = null
    private var tagView: CategoryHotTag? = null
    /**
     * Scroll distance in pixels past which the ll_select summary bar appears. It stays 0 until
     * headerView has been laid out.
     */
    private var scrollOffset = 0
    //default
    private var channelId: Int? = 102
    /**
     * The value -1 means no filter for tag, word count and finished state. sortId 0 is the default
     * sort.
     */
    private var tagId: Int = -1
    private var wordsNumId: Int = -1
    private var finishedId: Int = -1
    private var sortId: Int = 0
    /**
     * Page numbers start at 1. Each request sends page and asks for 10 items. Once page equals
     * totalPage, load-more ends.
     */
    private var page = 1
    private var totalPage = 1
    /**
     * Becomes true after the first showCategoryList. Until then, initJoinPoints does not resume
     * the layout manager.
     */
    private var loaded = false
    /**
     * After showCategory appends a page, this field refers to the adapter's own data list.
     */
    private var books = mutableListOf<CategoryBook>()


    /**
     * Each filter list is cleared and refilled only when a result carries that list. Otherwise the
     * previous options stay.
     */
    private var bookWordsNumList: MutableList<BookWordsNum> =
        mutableListOf()
    private var bookFinishedList: MutableList<BookFinished> =
        mutableListOf()
    private var sortTitleList: MutableList<SortTitle> =
        mutableListOf()

    override fun getPresenterClass(): Class<out IStoreCategoryPresenter> = StoreCategoryPresenter::class.java

    override fun getLayoutResId(): Int = R.layout.act_store_secondary_category_layout

    /**
     * Retry path after the error fragment. refresh is false and data is null, so page is not reset
     * and the same page is asked for again.
     */
    override fun onPageResumed() {
        showLoading()
        error_layout_category_second.removeAllViews()
        requestBooks(false)
    }

    override fun initViews() {
        titleBar = findViewById(R.id.titlebarWhite)
        category = intent.getParcelableExtra("category_extra")

        category?.let {
            // A channelId of 0 becomes null, and 5 stays 5. wordsNumId is not read from the
            // category, so it stays -1.
            channelId = if (it.channelId == 0) null else it.channelId
            tagId = it.tagId
            sortId = it.sortTitleId
            finishedId = it.finishedId
        }

        titleBar?.run {
            setTitle("")
            setLeftImageVisible(true)
            setUpLeftImage {
                finish()
                // The click handler returns false after finishing the activity.
                false
            }
        }
        showLoading()
        requestBooks(false)
    }

    override fun initData() {
        layoutManager = OffsetLinearLayoutManager(this, recyclerview, b_2.a(this, 90.0))
        recyclerview.setHasFixedSize(false)
        recyclerview.layoutManager = layoutManager
        val adapter = CategoryAdapter()
        adapter.setLoadMoreView(LoadMoreFooterView())
        adapter.setEnableLoadMore(true)
        // With a preload number of 5, loadNextPage starts once the list scrolls to within 5 items
        // of its end.
        adapter.setPreLoadNumber(5)
        adapter.setOnLoadMoreListener({ loadNextPage() }, recyclerview)
        adapter.setOnItemClickListener { adapter, _, position ->
            adapter.data[position].let {
                if (it is CategoryBook) {
                    // A type 1 item is the placeholder that refreshList shows for an empty result,
                    // so clicks on it are ignored.
                    if (it.type == 1) {
                        return@setOnItemClickListener
                    }
                    //设置ntu上报类型，发送上报
                    it.ntuModel.route = NtuRoute.DETAIL.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
                    //NTU end
                    ActivityLauncher.startBookDetail(
                        context = this,
                        entrance = BookDetailEntrance(it.bookId, "", it.ntuModel)
                    )
                }
            }
        }
        this.adapter = adapter
        this.adapter?.showTopThreeLabel = false
        recyclerview.adapter = this.adapter
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Total vertical scroll in pixels, which handleScrollEvent compares with
                // scrollOffset.
                val scrollY = recyclerview.computeVerticalScrollOffset()
                handleScrollEvent(scrollY)
            }
        })


        // Tapping the summary bar hides it and expands the full category_header in its place.
        ll_select.setOnClickListener {
            showCategoryHeader()
        }

        initHeaderView()
        initTagView()

        //埋点，tag界面展示
        EventReporter.reportValue("path_tag_page", "key_tag_page_show", "show_$tagId")
    }

    private fun showCategoryHeader() {
        ll_select.visibility = View.GONE
        category_header.visibility = View.VISIBLE
    }

    /**
     * Picking a tag resets the word count, finished and sort filters and their labels. The
     * selected flag is not read. A null tag gives tagId -1.
     */
    override fun onTagClick(bookTag: BookTag?, selected: Boolean) {

        tagId = bookTag?.id ?: -1
        wordsNumId = -1
        finishedId = -1
        sortId = 0

        headerView?.resetSelection()
        category_header?.resetSelection()

        // Index -1 hides the category and word count labels. Index 0 hides the finished label.
        updateFilterText(1, -1, "")
        updateFilterText(0, -1, "")
        updateFilterText(2, 0, "")
        if (sortTitleList.isNotEmpty()) {
            // The sort label shows the first sort option's title, when there is one.
            sortTitleList[0].sort_title?.run {
                updateFilterText(3, -1, this)
            }
        }
        // Rank mode goes off because sortId has just been reset to 0. Only sort 1 turns it on.
        adapter?.rankMode = false

        // data is true, so requestBooks resets page to 1 even without the refresh path.
        requestBooks(true, true)
    }

    fun showHotTags(bhts: List<BookTag>?) {
        // The tag bar is shown only for a non-empty list. Otherwise its visibility is left as it
        // was.
        if (bhts != null && bhts.isNotEmpty()) {
            tagView?.visibility = View.VISIBLE
            tagView?.setTags(bhts, tagId)
        }
    }

    override fun showCategoryTags(id: Int, btags: MutableList<Long>, reserveIds: MutableList<Int>?) {
    }

    override fun showCategoryList(result: StoreCategoryResult) {
        error_layout_category_second.visibility = View.GONE
        dismissLoading()
        loaded = true
        // bindResult has to run first, because it fills the filter lists that the headers display.
        bindResult(result)

        bindTagHeader(result.tag)
        showHotTags(result.tags)
    }

    private fun bindTagHeader(bookTag: BookTag?) {
        bookTag?.run {
            headerView?.setHeaderTitle(this.desc)
            titleBar?.setTitle(this.name)
        }
    }

    private fun bindResult(result: StoreCategoryResult) {
        totalPage = result.total_page
        // Appends to books rather than replacing them. The replace paths clear books themselves
        // first.
        books.addAll(result.books!!)

        result.filter?.bookFinished?.let {
            bookFinishedList.clear()
            bookFinishedList.addAll(it)
        }
        result.filter?.sortTitle?.let {
            sortTitleList.clear()
            sortTitleList.addAll(it)
        }
        result.filter?.bookWordsNum?.let {
            bookWordsNumList.clear()
            bookWordsNumList.addAll(it)
        }

        //二级宫格隐藏，但catgory_headerView 数据要更新
        headerView?.run {
            visibility = View.VISIBLE
            setBookWordsNumData(bookWordsNumList)
            setBookFinishedData(bookFinishedList)
            setHotData(sortTitleList)
            setCategoryHide()
            // Posting waits for layout, so height is measured. scrollOffset then becomes the
            // header's real height.
            post {
                scrollOffset = height
            }
        }

        //真正数据更新 bookWords bookFinish sort
        category_header.apply {
            // This header is the one that showCategory* callbacks with type 1 select in.
            tag = 0
            setCategoryTagCallback(this@StoreCategorySecondaryActivity)
            setBookWordsNumData(bookWordsNumList)
            setBookFinishedData(bookFinishedList)
            setHotData(sortTitleList)
        }

        refreshList()
    }


    override fun showEmpty() {
        //此处page++ 最后复原
        page -= 1
        // Cancels the increment from loadNextPage. For example, if page 3 comes back empty, page
        // returns to 2 and the next load-more asks for 3 again.
        adapter?.loadMoreFail()
    }

    private fun handleScrollEvent(scrollY :Int) {
        Logger.logDefault("handleScrollEvent ->" + scrollY)
        // Any scroll collapses an expanded category_header.
        category_header.run {
            if (visibility == View.VISIBLE) visibility = View.GONE
        }
        ll_select.run {
            // With scrollOffset 400, a scrollY of 450 shows the bar and 300 hides it.
            if (scrollY > scrollOffset) {
                if(visibility == View.GONE) visibility = View.VISIBLE
            } else {
                if(visibility == View.VISIBLE) visibility = View.GONE
            }
        }

    }

    override fun showCategory(result: StoreCategoryResult) {
        adapter?.apply {
            this.addData(result.books!!)
            // For example, page 3 of 3 ends load-more, while page 2 of 3 lets it continue.
            if (page == totalPage) {
                this.loadMoreEnd()
            } else {
                this.loadMoreComplete()
            }
            this@StoreCategorySecondaryActivity.books = this.data as MutableList<CategoryBook>
        }
    }

    override fun setRefreshing(refreshing: Boolean) {
        // Only false is handled here. It clears loading and shows the error fragment, whose retry
        // comes back through onPageResumed.
        if (!refreshing) {
            dismissLoading()
            showErrorFragment(ErrorFragment.FACTORY.newInstance(this))
        }
    }

    /**
     * Stores the chosen word-count id. type 0 updates headerView and type 1 updates
     * category_header. The label goes in slot 1, then page 1 is requested.
     */
    override fun showCategoryError(type: Int, index: Int, text: String, wordsNum: Int) {
        wordsNumId = wordsNum
        when (type) {
            0 -> headerView?.setBookWordsNumSelected(index)
            1 -> category_header.setBookWordsNumSelected(index)
        }
        updateFilterText(1, index, text)

        requestBooks(true)

    }

    /**
     * Stores the chosen finished-state id and writes label slot 2. Index 0 hides that label.
     */
    override fun showCategoryEmpty(type: Int, index: Int, text: String, finish: Int) {
        finishedId = finish
        when (type) {
            0 -> headerView?.setBookFinishedFlowLayoutSelected(index)
            1 -> category_header.setBookFinishedFlowLayoutSelected(index)
        }

        updateFilterText(2, index, text)

        requestBooks(true)
    }

    override fun showCategoryPage(type: Int, index: Int, text: String, sortTitle: Int) {
        sortId = sortTitle

        // Rank mode is on only when the sort id is 1.
        adapter?.rankMode = sortTitle == 1

        when (type) {
            0 -> headerView?.setHotFlowLayoutSelected(index)
            1 -> category_header.setHotFlowLayoutSelected(index)
        }

        updateFilterText(3, index, text)

        requestBooks(true)
    }

    override fun showCategoryBooks(type: Int, index: Int, text: String, operation: Int) {
        // No filter id changes here, so the new request uses the current ids. Only the selection
        // and label slot 0 change.
        when (type) {
            0 -> headerView?.setCategorySelected(index)
            1 -> category_header.setCategorySelected(index)
        }
        updateFilterText(0, index, text)

        requestBooks(true)
    }

    /**
     *  更新选中的filter内容
     */
    private fun updateFilterText(type: Int, index: Int, text: String) {
        // type picks the label: 0 is category, 1 is word count, 2 is finished and 3 is sort. Index
        // -1 hides labels 0 and 1, and index 0 hides label 2. The sort label always shows its
        // text.
        when (type) {
            0 -> {//分类
                findViewById<TextView>(R.id.category).let {
                    if (index == -1) {
                        it.visibility = View.GONE
                    } else {
                        if (it.visibility == View.GONE) {
                            it.visibility = View.VISIBLE
                        }
                        it.text = text
                    }
                }
            }
            1 -> {//字数
                findViewById<TextView>(R.id.book_words).let {
                    if (index == -1) {
                        it.visibility = View.GONE
                    } else {
                        if (it.visibility == View.GONE) {
                            it.visibility = View.VISIBLE
                        }
                        it.text = text
                    }
                }
            }
            2 -> {//完结状态
                findViewById<TextView>(R.id.book_finished).let {
                    if (index == 0) {
                        it.visibility = View.GONE
                    } else {
                        if (it.visibility == View.GONE) {
                            it.visibility = View.VISIBLE
                        }
                        it.text = text
                    }
                }
            }
            3 -> {//排序
                findViewById<TextView>(R.id.sort_title).let {
                    it.text = text

                }
            }
        }
    }

    private fun initTagView() {
        tagView = findViewById(R.id.store_category_tags)
        tagView?.setOnTagClickListener(this)
    }

    /**
     * Runs after the adapter is assigned in initData. Otherwise addHeaderView would not run and
     * the header would never be added. It stays hidden until bindResult.
     */
    private fun initHeaderView() {
        headerView = SecondaryCategoryHeaderView(this, null)
        headerView?.apply {
            // This header is the one that showCategory* callbacks with type 0 select in.
            tag = 1
            setCategoryTagCallback(this@StoreCategorySecondaryActivity)
            adapter?.addHeaderView(this)
            visibility = View.GONE
        }
    }

    private fun loadNextPage() {
        // Incremented before the request. For example, page 2 becomes a request for page 3.
        ++page
        requestBooks(false)
    }

    private fun refreshList() {
        // If there are books, they are bound and load-more ends on the last page. If there are
        // none, a single type 1 placeholder is shown and load-more ends.
        if (books.isNotEmpty()) {
            adapter?.let {
                it.setNewData(books)
                if (page == totalPage) {
                    it.loadMoreEnd()
                }
                layoutManager?.resetExposure()
            }
        } else {
            val list = ArrayList<CategoryBook>()
            val b = CategoryBook()
            b.type = 1
            list.add(b)
            adapter?.setNewData(list)
            adapter?.loadMoreEnd(true)
        }
    }

    override fun onResume() {
        super.onResume()
        initJoinPoints()
    }

    fun initJoinPoints() {
        // Skips resuming until the first list has loaded.
        if (!loaded) return
        resumeLayoutManager()
    }

    private fun resumeLayoutManager() {
        layoutManager?.onResume()
    }

    override fun showCategoryTop(result: StoreCategoryResult) {
        totalPage = result.total_page
        books.clear()
        // Replaces books rather than appending, then rebinds and jumps to the top.
        books.addAll(result.books!!)

        refreshList()
        recyclerview.scrollToPosition(0)
    }

    override fun showCategoryMore(result: StoreCategoryResult) {
        totalPage = result.total_page
        books.clear()
        books.addAll(result.books!!)
        recyclerview.scrollToPosition(0)

        refreshList()
        // Unlike showCategoryTop, this also rebinds the tag header and the hot tags.
        bindTagHeader(result.tag)
        showHotTags(result.tags)
    }

    private fun requestBooks(refresh: Boolean, data: Boolean? = null) {
        // page goes back to 1 when refresh is true or data is true. data as false or null, with
        // refresh false, keeps the current page.
        if (refresh || data == true) {
            page = 1
        }
        presenter?.requestCategory(
            channelId,
            tagId,
            page,
            10,
            wordsNumId,
            finishedId,
            sortId,
            refresh,
            data
        )

    }

    private fun showErrorFragment(fragment: Fragment) {
        // Shows the container before swapping in the fragment, because showCategoryList hides it.
        error_layout_category_second.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(this.supportFragmentManager, R.id.error_layout_category_second, fragment)
    }

    companion object Holder
}
