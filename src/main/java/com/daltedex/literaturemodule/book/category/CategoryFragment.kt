/*
 * Shows a paged list of books filtered by category, word count, completion status, sort order and
 * tags. The filter controls appear twice: as a header view inside the RecyclerView and as a fixed
 * category_header above it. Each filter tap stores the chosen value, marks the choice in one
 * header, updates the summary bar and asks the presenter for page 1 with every current filter. The
 * presenter answers through showMoreBooks on the first load, showBooks for a refreshed list and
 * showTabBooks for each further page. Scrolling swaps the fixed header for the compact ll_select
 * bar once the list has passed the in-list header's height, and a "finished" tab request from
 * StoreSecondaryFooterView is applied at once after loading or held in pendingFinishedTab until
 * then.
 */
package com.daltedex.literaturemodule.book.category

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.category.adapter.CategoryAdapter
import com.daltedex.literaturemodule.book.category.model.CategoryListView
import com.daltedex.literaturemodule.book.category.model.ICategoryPresenter
import com.daltedex.literaturemodule.book.category.presenter.CategoryPresenter
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.view.StoreSecondaryFooterView
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.search.bean.CategoryEntrance
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager as OffsetLinearLayoutManager
import com.daltedex.literaturemodule.view.LoadMoreFooterView

import kotlinx.android.synthetic.main.frag_category_layout.*

class CategoryFragment : BaseMvpFragment<ICategoryPresenter>(), CategoryListView, CategoryView, PageListener {
    private var layoutManager: OffsetLinearLayoutManager? = null
    private var entrance: CategoryEntrance? = null
    private var adapter: CategoryAdapter? = null
    private var headerView: CategoryHeaderView? = null
    // Height of the in-list header, measured after its layout in showResult; it stays 0 until
    // then, so any positive scroll offset shows the select bar.
    private var headerHeight = 0
    private var gender = 0
    private var defaultTag = 0
    private var sortId = 0 // 排序标记
        private set
    // Category, word count and completion start at -1 and sortId at 0; onCreate may overwrite
    // categoryId, sortId and finishedId from the arguments, and all of them go into every request.
    private var categoryId = -1 // 书籍分类ID
    private var wordsNumId = -1 // 字数
    private var finishedId = -1 // 完成度
    // Reset to 1 on each filter change, advanced before each load-more request and stepped back on
    // failure; reaching totalPages ends load-more.
    private var currentPage = 1 // 当前页数
    private var totalPages = 1
    // Set by the first showMoreBooks; until then onPageShown does nothing and a "finished" tab
    // request is deferred.
    private var loaded = false
    // Set when a "finished" tab switch arrives before the first load; showResult consumes it.
    private var pendingFinishedTab = false
    private val tagIds = ArrayList<Long>()
    // showTabBooks replaces this with the adapter's own data list, so later clears and adds in
    // showBooks act on the list the adapter shows.
    private var books = mutableListOf<CategoryBook>()
    private val bookFinishedList: MutableList<BookFinished> = ArrayList()
    private val sortTitles: MutableList<SortTitle> = ArrayList()
    private val wordsNumList: MutableList<BookWordsNum> = ArrayList()
    private val categories: MutableList<Category> = ArrayList()
    // Nullable because each result's tags are cast with as?, which yields null when the value is
    // not a MutableList.
    private var tags: MutableList<Tag>? = ArrayList()


    override fun getPresenterClass(): Class<out ICategoryPresenter> {
        return CategoryPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_category_layout
    }

    override fun initData() {}

    @SuppressLint("CheckResult")
    override fun initViews() {
        layoutManager = OffsetLinearLayoutManager(context, recyclerview, 0)
        recyclerview.setHasFixedSize(false)
        recyclerview.layoutManager = layoutManager
        // Load-more starts ahead of the end of the list, and each trigger advances exactly one
        // page through requestNextPage.
        adapter = CategoryAdapter().apply {
            setLoadMoreView(LoadMoreFooterView())
            setEnableLoadMore(true)
            setPreLoadNumber(5)
            setOnLoadMoreListener( {
                requestNextPage()
            }, recyclerview)
            setOnItemClickListener { adapter, view, position ->
                val item = adapter.data[position]
                // Items of type 1 are the empty-list placeholder built in updateAdapterData, so
                // taps on them are ignored; real books get the DETAIL route stamped on their
                // tracking model before the click is recorded and the detail page opens.
                if (item is CategoryBook && item.type != 1) {
                    item.ntuModel.route = NtuRoute.DETAIL.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, item.bookId, item.ntuModel)
                    ActivityLauncher.startBookDetail(view.context, BookDetailEntrance(item.bookId, "", item.ntuModel))
                    EventReporter.reportValue("path_new_sort", "key_sort_book", "click_${item.bookId}")
                }
            }
        }
        recyclerview.adapter = adapter
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The absolute scroll offset is used rather than dy, so the bar choice in
                // handleScroll depends on position, not on scroll direction.
                val offset = recyclerview.computeVerticalScrollOffset()
                handleScroll(offset)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
        })
        ll_select.setOnClickListener { resetSelectBar() }
        // Must run after the adapter is created above, because the header is attached through
        // adapter?.addHeaderView and would be skipped if adapter were still null.
        initHeaderView()
    }

    // Reloads the current page with the current filters; currentPage is kept and no filter click
    // is reported.
    fun reloadData() {
        showLoading()
        requestData(false)
    }

    fun onPageShown() {
        // Acts only after showMoreBooks has set loaded.
        if (loaded) {
            resumeLayoutManager()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            gender = bundle.getInt("gender", 0)
            val from: String = bundle.getString("from", "search")
            // newInstance stores tag_default only for a non-null value, so the key check tells a
            // preset category from none; when present it also becomes the starting categoryId.
            if (bundle.containsKey("tag_default")) {
                defaultTag = bundle.getInt("tag_default", -1)
                categoryId = defaultTag
            }
            // A passed entrance presets the sort and completion filters; without one sortId falls
            // back to 0 and finishedId to -1.
            entrance = bundle.getParcelable("key_entrance_tag")
            sortId = entrance?.sortTitle ?: 0
            finishedId = entrance?.bookFinished ?: -1
        }
    }

    override fun onResume() {
        super.onResume()
        // A tab switch requested through StoreSecondaryFooterView is taken only by the fragment
        // whose gender matches, then reset to NONE so it is applied once.
        if (StoreSecondaryFooterView.pendingTab.gender == this.gender) {
            applyChangeToTab(StoreSecondaryFooterView.pageTag)
            StoreSecondaryFooterView.pendingTab = StoreSecondaryFooterView.ChangeToTab.NONE
        }
    }

    // Retry path: ErrorFragment is created with this fragment as its listener; this empties the
    // error container and requests the current page again with the same filters.
    override fun onPageResumed() {
        showLoading()
        error_layout.removeAllViews()
        requestData(false)
    }

    // Filter-change result: the whole list is replaced and scrolled to the top, and both headers
    // get the new tag set; an empty tag set also clears tagIds, so later requests send no tag IDs.
    override fun showBooks(result: CategoryResult) {
        val pageInfo = result.page_info!!
        totalPages = pageInfo.total_page
        this.books.clear()
        this.books.addAll(result.classficationBooks!!)
        recyclerview.scrollToPosition(0)
        updateAdapterData()
        EventReporter.reportValue("path_new_sort", "key_sort_book", "show")
        tags = result.tags as? MutableList<Tag>
        if (tags.isNullOrEmpty()) {
            tagIds.clear()
        }
        headerView?.setTagDate(tags)
        category_header.setTagDate(tags)
    }

    // First-load result: hides the error view and loading state, marks the fragment loaded, then
    // fills both headers and the list through showResult.
    override fun showMoreBooks(result: CategoryResult) {
        error_layout.visibility = View.GONE
        dismissLoading()
        loaded = true
        showResult(result)
        EventReporter.reportValue("path_new_sort", "key_sort_book", "show")
    }

    // Load-more result: appends the page, then ends load-more when currentPage has reached
    // totalPages (page 3 of 3) or re-enables it otherwise.
    override fun showTabBooks(result: CategoryResult) {
        adapter?.apply {
            addData(result.classficationBooks!!)
            if (currentPage == totalPages) {
                loadMoreEnd()
            } else {
                loadMoreComplete()
            }
            this@CategoryFragment.books = data
        }
    }

    // Only a false value acts, swapping in the error page whose retry comes back through
    // onPageResumed.
    override fun setHasMore(hasMore: Boolean) {
        if (!hasMore) {
            dismissLoading()
            showErrorFragment(ErrorFragment.newInstance(this))
        }
    }

    // The filter option lists are added to, and both headers get the same data; the fixed header
    // gets tag 0 here while the in-list header gets tag 1 in initHeaderView.
    private fun showResult(result: CategoryResult) {
        val pageInfo = result.page_info!!
        totalPages = pageInfo.total_page
        books.addAll(result.classficationBooks!!)
        bookFinishedList.addAll(result.bookFinished!!)
        sortTitles.addAll(result.sortTitle!!)
        wordsNumList.addAll(result.bookWordsNum!!)
        categories.addAll(result.classifications!!)
        tags = result.tags as? MutableList<Tag>
        headerView?.apply {
            visibility = View.VISIBLE
            setCategoryData(categories, defaultTag)
            setBookWordsNumData(wordsNumList)
            setBookFinishedData(bookFinishedList)
            setHotData(sortTitles)
            setTagDate(tags)
            // 记录头部高度，用于滚动时切换筛选栏
            post { headerHeight = height }
        }
        val headerV = category_header
        headerV.tag = 0
        headerV.setCategoryTagCallback(this)
        headerV.setCategoryData(categories, defaultTag)
        headerV.setBookWordsNumData(wordsNumList)
        headerV.setBookFinishedData(bookFinishedList)
        headerV.setHotData(sortTitles)
        headerV.setTagDate(tags)
        // A deferred "finished" request is replayed by clicking completion option 2 in both
        // headers, then the footer's pageTag is cleared so it is not replayed again.
        if (pendingFinishedTab) {
            pendingFinishedTab = false
            headerView?.performBookFinishedClick(2)
            category_header.performBookFinishedClick(2)
            StoreSecondaryFooterView.pageTag = null
        }
        // The sort label shows the title of the selected sort option; if several are marked
        // selected, the last one wins.
        for (value in sortTitles) {
            if (value.is_select) {
                sort_title?.text = value.sort_title
            }
        }
        updateAdapterData()
    }

    private fun requestNextPage() {
        // The page number is advanced before the request. A failure is rolled back in
        // showLoadMoreFail.
        currentPage++
        requestData(false)
    }

    // clearData marks a filter change: it restarts at page 1 and reports the filter values first;
    // false keeps currentPage, as load-more and retry need, and the presenter also receives the
    // flag.
    private fun requestData(clearData: Boolean) {
        if (clearData) {
            currentPage = 1
            trackCategoryClick()
        }
        presenter?.requestCategoryBooks(gender, categoryId, wordsNumId, finishedId, sortId, currentPage, clearData, tagIds.toLongArray())
    }

    // Sort change: type 1 switches the adapter to rank mode, and the new sortId also decides the
    // top-three label on the next updateAdapterData; tab 0 marks the in-list header, tab 1 the
    // fixed one.
    override fun showCategoryPage(tab: Int, position: Int, title: String, type: Int) {
        EventReporter.reportValue("path_new_sort", "key_sort_click", "booksortorder_$type")
        sortId = type
        adapter?.rankMode = (type == 1)
        when (tab) {
            0 -> headerView?.setHotFlowLayoutSelected(position)
            1 -> category_header.setHotFlowLayoutSelected(position)
        }
        updateFilterTitle(3, position, title)
        requestData(true)
    }

    // Handles the word-count filter: the type becomes wordsNumId and fills summary slot 1.
    override fun showCategoryError(tab: Int, position: Int, title: String, type: Int) {
        EventReporter.reportValue("path_new_sort", "key_sort_click", "bookwordscount_$type")
        wordsNumId = type
        when (tab) {
            0 -> headerView?.setBookWordsNumSelected(position)
            1 -> category_header.setBookWordsNumSelected(position)
        }
        updateFilterTitle(1, position, title)
        requestData(true)
    }

    // Handles the category filter: the type becomes categoryId and fills summary slot 0.
    override fun showCategoryBooks(tab: Int, position: Int, title: String, type: Int) {
        EventReporter.reportValue("path_new_sort", "key_sort_click", "booktype_$type")
        categoryId = type
        when (tab) {
            0 -> headerView?.setCategorySelected(position)
            1 -> category_header.setCategorySelected(position)
        }
        updateFilterTitle(0, position, title)
        requestData(true)
    }

    // Handles the completion filter: the type becomes finishedId and fills summary slot 2.
    override fun showCategoryEmpty(tab: Int, position: Int, title: String, type: Int) {
        EventReporter.reportValue("path_new_sort", "key_sort_click", "bookstatus_$type")
        finishedId = type
        when (tab) {
            0 -> headerView?.setBookFinishedFlowLayoutSelected(position)
            1 -> category_header.setBookFinishedFlowLayoutSelected(position)
        }
        updateFilterTitle(2, position, title)
        requestData(true)
    }

    // The report carries the list string of the new IDs, for example booktag_[3, 7]; header
    // positions are marked only when given.
    override fun showCategoryTags(tab: Int, tags: List<Long>, tagPositions: List<Int>?) {
        this.tagIds.clear()
        this.tagIds.addAll(tags)
        requestData(true)
        EventReporter.reportValue("path_new_sort", "key_sort_click", "booktag_$tagIds")
        if (tagPositions != null) {
            when (tab) {
                0 -> headerView?.setClassTagLayoutSelected(tagPositions)
                1 -> category_header.setClassTagLayoutSelected(tagPositions)
            }
        }
    }

    override fun showLoadMoreFail() {
        currentPage--
        adapter?.loadMoreFail()
    }

    /**
     * 更新筛选
     */
    private fun updateFilterTitle(type: Int, position: Int, title: String) {
        // Slots 0 and 1 hide their summary at position -1, but slot 2 hides at position 0 instead;
        // slot 3, the sort label, only gets its text changed.
        when (type) {
            0 -> { // 类别
                category.apply {
                    if (position == -1) {
                        visibility = View.GONE
                    } else {
                        if (visibility == View.GONE) {
                            visibility = View.VISIBLE
                        }
                        text = title
                    }
                }
            }
            1 -> { // 字数
                book_words.apply {
                    if (position == -1) {
                        visibility = View.GONE
                    } else {
                        if (visibility == View.GONE) {
                            visibility = View.VISIBLE
                        }
                        text = title
                    }
                }
            }
            2 -> { // 完成度
                book_finished.apply {
                    if (position == 0) {
                        visibility = View.GONE
                    } else {
                        if (visibility == View.GONE) {
                            visibility = View.VISIBLE
                        }
                        text = title
                    }
                }
            }
            3 -> { // 热度排序
                sort_title.text = title
            }
        }
    }

    /**
     * 显示错误布局
     */
    private fun showErrorFragment(errorFragment: Fragment) {
        // The error page replaces whatever sits in error_layout; onPageResumed empties the
        // container again on retry.
        error_layout.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(childFragmentManager, R.id.error_layout, errorFragment)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 处理滚动条事件
     */
    private fun handleScroll(offset: Int) {
        // Any scroll hides the fixed header; the select bar then shows only past the in-list
        // header, e.g. with headerHeight 480, offset 500 shows it and offset 300 hides it.
        Logger.logDefault("handleScrollEvent ->$offset")
        val headerLayout = category_header
        if (headerLayout.visibility == View.VISIBLE) {
            headerLayout.visibility = View.GONE
        }
        val selectLayout = ll_select
        if (offset > headerHeight) {
            if (selectLayout.visibility == View.GONE) {
                selectLayout.visibility = View.VISIBLE
            }
        } else {
            if (selectLayout.visibility == View.VISIBLE) {
                selectLayout.visibility = View.GONE
            }
        }
    }

    /**
     * 重置切换筛选
     */
    private fun resetSelectBar() {
        // Tapping the select bar brings back the full fixed header; the next scroll event hides it
        // again.
        ll_select.visibility = View.GONE
        category_header.visibility = View.VISIBLE
    }

    private fun initHeaderView() {
        // Inflated against the RecyclerView without attaching, then added as an adapter header and
        // kept hidden until showResult has data for it.
        headerView = LayoutInflater.from(context)
                .inflate(R.layout.category_header_view, recyclerview, false) as CategoryHeaderView
        headerView?.apply {
            tag = 1
            setCategoryTagCallback(this@CategoryFragment)
            adapter?.addHeaderView(this)
            visibility = View.GONE
        }
    }

    /**
     * 切换Tab
     */
    private fun applyChangeToTab(tabTag: String?) {
        // Only the "finished" tag is handled; before the first load it is deferred through
        // pendingFinishedTab.
        if (tabTag != null && tabTag == "finished") {
            if (loaded) {
                headerView?.performBookFinishedClick(2)
                category_header.performBookFinishedClick(2)
                StoreSecondaryFooterView.pageTag = null
            } else {
                pendingFinishedTab = true
            }
        }
    }

    private fun resumeLayoutManager() {
        layoutManager?.onResume()
    }

    private fun updateAdapterData() {
        // Top-three labels are shown for every sort except sortId 3.
        adapter?.showTopThreeLabel = (sortId != 3)
        if (books.isNotEmpty()) {
            adapter?.apply {
                setNewData(books)
                if (currentPage == totalPages) {
                    loadMoreEnd()
                }
                layoutManager?.resetExposure()
            }
        } else {
            // An empty list is replaced by one placeholder item of type 1 carrying sortId, and
            // load-more is ended so no further page is requested.
            val fakeEntity = CategoryBook().apply {
                this.type = 1
                this.sortTitle = sortId
            }
            val fakeRankViewData = arrayListOf<CategoryBook>()
            fakeRankViewData.add(fakeEntity)
            adapter?.apply {
                setNewData(fakeRankViewData)
                loadMoreEnd(true)
            }
        }
    }

    private fun trackCategoryClick() {
        // Called from requestData on each filter change with the values about to be requested;
        // tagIds are sent as their list string.
        EventReporter.reportPath("path_category_click", mutableMapOf<String, Any>(
                "key_gender" to gender,
                "key_classification" to categoryId,
                "key_words_num" to wordsNumId,
                "key_book_finished" to finishedId,
                "key_sort" to sortId,
                "key_tag" to tagIds.toString()))
    }

    companion object {
        /**
         * tagDefault is put into the bundle only when non-null, so onCreate can detect its absence
         * with containsKey; the entrance travels as a Parcelable under key_entrance_tag.
         */
        fun newInstance(gender: Int,
                        tagDefault: Int? = null,
                        entrance: CategoryEntrance? = null,
                        from: String = "search"): CategoryFragment {
            Bundle().run {
                putInt("gender", gender)
                putString("from", from)
                tagDefault?.let {
                    putInt("tag_default", it)
                }
                entrance?.let {
                    putParcelable("key_entrance_tag", it)
                }
                return CategoryFragment().apply {
                    arguments = this@run
                }
            }
        }
    }

}
