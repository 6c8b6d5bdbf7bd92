/*
 * Runs the search page: a search editor, recent-search history, a hot-tag rank list and a
 * recommendation list, with a child result container that takes over when a search runs. Presenter
 * requests come back through the SearchResultView callbacks. Hot tags set rankState and the
 * recommendation flow sets recommendState (0 waiting, 1 loaded, 2 failed), and updateViewState
 * combines the two to show either the search page or the error fragment. Entry values are stored
 * statically in the companion before the fragment appears and copied in initData. Every typed,
 * history, hot-tag or initial-keyword search goes through searchKeyword with an NtuSearchModel
 * describing where it came from.
 */
package com.daltedex.literaturemodule.search

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.cloud.noveltracer.ReadingRecorder
import com.cloud.noveltracer.search.NtuSearchModel
import com.cloud.noveltracer.search.SearchModelBuilder
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.appendDataLoadType
import com.daltedex.literaturemodule.aop.model.appendDefaultTab
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.search.adapter.SearchRecommendAdapter
import com.daltedex.literaturemodule.search.bean.HotSearchTag
import com.daltedex.literaturemodule.search.bean.SearchBookBean
import com.daltedex.literaturemodule.search.bean.SearchPredictBean
import com.daltedex.literaturemodule.search.contract.SearchPresenter
import com.daltedex.literaturemodule.search.contract.SearchResultView
import com.daltedex.literaturemodule.search.presenter.SearchNewPresenter
import com.daltedex.literaturemodule.search.view.SearchEditorView
import com.daltedex.literaturemodule.search.view.SearchHistoryView
import com.daltedex.literaturemodule.search.view.SearchRankView
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.ToastUtils
import kotlinx.android.synthetic.main.frag_search_container.*

class SearchTabFragment: BaseMvpFragment<SearchPresenter>(), SearchResultView, PageListener, SearchResultFragment.OnRetryListener {

    companion object {

        // 向Fragment中传参，在initData()中读取
        private var fromArguments = false
        private var pendingSource: String? = null
        private var pendingReferrer: String? = null
        private var pendingModel: NtuSearchModel? = null
        private var pendingHint: String? = null
        private var pendingInitialKeyword: String? = null

        fun setReferrer(referrer: String?) {
            pendingReferrer = referrer
        }

        fun setInitialKeyword(initialKeyword: String?) {
            pendingInitialKeyword = initialKeyword
        }

        fun setHint(hint: String?) {
            pendingHint = hint
        }

        fun setSource(source: String?) {
            pendingSource = source
        }

        fun setSearchModel(model: NtuSearchModel?) {
            pendingModel = model
        }

        /**
         * The pending values are used only after this is set to true. initData clears only the
         * flag, not the values, so they stay in place until a caller overwrites them.
         */
        fun setFromArguments(value: Boolean) {
            fromArguments = value
        }
    }

    // Becomes true only when both the hot-tag load and the recommendation load succeed. loadData
    // and changeSearch reset it, and onClear uses it to decide between reshowing the page and
    // reloading.
    private var resultShown = false
    // True only during a pull-to-refresh. It lets loadData past its requested guard and is
    // consumed by updateViewState.
    private var refreshPending = false
    // rankState and recommendState each use 0 for pending, 1 for loaded and 2 for failed.
    private var rankState = 0
    private var recommendState = 0
    // Kept so onRetryRequested can repeat the last search. searchKeyword sets it even when the
    // keyword is null.
    private var lastKeyword: String? = null
    private var lastType: String? = null
    // Both child fragments are created lazily, once per instance, and reused each time they are
    // swapped into searchResultContainer.
    private val errorFragmentLazy = lazy { ErrorFragment.FACTORY.create(this) }
    private val searchFragmentLazy = lazy { SearchResultFragment.create(this) }
    private var recommendAdapter: SearchRecommendAdapter? = null
    private var referrer: String? = null
    private var searchModel: NtuSearchModel? = null
    private var hint: String? = null
    private var initialKeyword: String? = null
    // The first reportSearchShown call only sets this flag. Later calls also record the search
    // model.
    private var reported = false
    private var singlePage = false

    fun setSinglePage(single: Boolean) {
        singlePage = single
    }
    private var showCancel = false
    // Once true, loadData does nothing more unless a pull-to-refresh has set refreshPending.
    private var requested = false
    private var source:String = "search"

    private fun hideKeyboard() {
        // Returns quietly when the fragment is detached or no view has focus, because there is no
        // window token to hide the keyboard from.
        val _activity = activity ?: return
        val token = _activity.currentFocus?.windowToken ?: return
        val manager = _activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun initListeners() {
        // The refresh callback sets refreshPending before calling loadData, so the requested guard
        // lets the reload run and updateViewState later settles the refresh.
        searchRefresh.let {
            it.d(150)
            it.d(0.4f)
            it.a(1f)
            it.e(true)
            it.a(false)
            it.a(object : com.scwang.smartrefresh.layout.c.d {
                override fun b(refreshLayout: com.scwang.smartrefresh.layout.b.j) {
                    refreshPending = true
                    loadData()
                }
            })
        }
        searchContainer.setTouchCallback {
            hideKeyboard()
        }
        searchEditor.setEditorInput(object: SearchEditorView.Callback{
            override fun onClear() {
                if (resultShown) {
                    reportSearchShown()
                    searchHistory.loadHistory()
                } else {
                    loadData()
                }
            }

            override fun onSearch(name: String, type: Int, manually: Boolean) {
                // Type 2 comes from initData's notifySearch for an initial keyword, so that
                // automatic search skips the double-tap check.
                if (type in 0..1 && isFastDoubleClick()) return
                // Searching for text equal to this string resource only shows a toast; no search
                // runs.
                if (name == getString(R.string.joy_search_001)) {
                    activity?.let {
                        ToastUtils.showTextToast(it, getString(R.string.joy_search_001))
                    }
                    return
                }
                // The source is "CRS" when the submitted text equals the hint shown in the empty
                // editor, and "KEY" for anything else typed.
                val builder = SearchModelBuilder.create("SEARCH", if (name == hint) "CRS" else "KEY")
                builder.setContent(name)
                builder.setPosition(1)
                builder.setTag(referrer ?: "")
                searchKeyword(name, "", builder.build())
                reportPageClick("search", name, manually); }

            override fun onTextChanged(text: String) {
                // Search prediction runs only for English or Spanish; other languages send no
                // predict requests while typing.
                if (!LanguageManager.isEnglishOrSpanish()) return
                presenter?.predictSearch(text)
            }

            override fun onCancel() {
                reportPageClick("cancel")
                hideKeyboard()
                activity?.finish()
            }
        }, showCancel)
        searchHistory.setHistory(object : SearchHistoryView.HistoryCallback {
            override fun onHistoryClick(name: String, index: Int) {
                // Two separate guards apply: a 1000 ms check tied to the history view, and then
                // the fragment-wide fast double-click check.
                if (DoubleClickChecker.isDoubleClick(1000, searchHistory)) {
                    return
                }
                if (isFastDoubleClick()) {
                    return
                }
                //最近搜索把关键词和类型用|隔开，保存在同一个String中
                val separatorIndex = name.indexOf("|")
                // The text is split at the first "|". For example, "dragon|2" gives keyword
                // "dragon" and type "2", while "dragon" gives type "".
                val keyword = if (separatorIndex < 0) name else name.subSequence(0, separatorIndex)
                val type = if (separatorIndex < 0) "" else name.subSequence((separatorIndex+1),name.length)
                val builder = SearchModelBuilder.create("SEARCH", "HISTORY")
                builder.setContent(keyword.toString())
                // History positions are reported 1-based, so index 0 becomes position 1.
                builder.setPosition(index + 1)
                builder.setTag(referrer ?: "")
                searchKeyword(keyword.toString(), type.toString(), builder.build())
                reportPageClick("history", keyword.toString()); }

            override fun onHistoryClear() {
                reportPageClick("clear")
            }
        }, 2, true)
    }

    private fun updateViewState() {
        // The result is decided only when both sides succeed or either fails. A failure on one
        // side wins even if the other side has loaded.
        when {
            (rankState == 1 && recommendState == 1) -> {
                if (refreshPending) {
                    // searchRefresh receives true here and false in the failure branch.
                    // refreshPending is cleared so this happens only once per refresh.
                    searchRefresh.c(true)
                    refreshPending = false
                }
                resultShown = true
                dismissLoading()
                showSearchContainer()
            }
            (rankState == 2 || recommendState == 2) -> {
                if (refreshPending) {
                    searchRefresh.c(false)
                    refreshPending = false
                }
                dismissLoading()
                // On failure the error fragment replaces whatever child is in
                // searchResultContainer, and that container is shown instead of the search page.
                showResultFragment(errorFragment)
                showResultContainer()
            }
            else -> {}
        }
    }

    private fun loadData() {
        // The first call always runs. After that, only a pull-to-refresh gets through.
        if (requested && !refreshPending) return

        requested = true
        resultShown = false
        rankState = 0
        recommendState = 0
        presenter?.loadHotSearchTags()
        // Non-English locales never request the search flow, so recommendState is marked loaded at
        // once and the hot tags alone decide the view state.
        if (LanguageManager.isEnglish()) {
            presenter?.loadSearchFlow()
        } else {
            recommendState = 1
        }
    }

    private fun changeSearch() {
        // Only the rank side is reset. recommendState keeps its value, so if recommendations
        // already loaded, the new tags alone bring the page back to the shown state.
        resultShown = false
        rankState = 0
        presenter?.loadHotSearchTags()
        reportPageClick("change")
    }

    private fun reportSearchShown() {
        showSearchContainer()
        // The first call after creation records nothing. Later calls, for example when the editor
        // is cleared, record the search model again.
        if (reported) {
            ReadingRecorder.recordSearch(searchModel)
        }
        reported = true
    }

    private fun showSearchContainer() {
        searchResultContainer.visibility = View.GONE
        searchContainer.run {
            visibility = View.VISIBLE
        }
    }

    private fun showResultContainer() {
        searchContainer.run {
            visibility = View.GONE
        }
        searchResultContainer.visibility = View.VISIBLE
    }

    override fun showSearchLoading() {
        // This sets the recommendation side to 2, which updateViewState handles as a failure.
        recommendState = 2
        updateViewState()
    }

    override fun showSearchError() {
        // This closes the API and page tracks started in initArguments. showHotSearchTags closes
        // the same tracks on success.
        PageTracker.endApiTrack("book_search", false)
        rankState = 2
        updateViewState()
        PageTracker.endPageTrack("book_search")
    }

    override fun getPresenterClass(): Class<SearchNewPresenter> {
        return SearchNewPresenter::class.java
    }

    override fun hideLoading() {
        dismissLoading()
    }

    override fun initEvents() {}

    override fun onPageIdle() {}

    override fun getLayoutId(): Int {
        return R.layout.frag_search_container
    }

    override fun initData() {
        // Pending values are copied only when the flag is set, and the flag is then cleared so a
        // later call does not copy them again.
        if (fromArguments) {
            source = pendingSource ?: "search"
            referrer = pendingReferrer
            searchModel = pendingModel
            hint = pendingHint
            initialKeyword = pendingInitialKeyword
            fromArguments = false

        }
        // With no model supplied, a default SHOW/ENTER model is built so later reporting and
        // recording always have one.
        if (searchModel == null) {
            val builder = SearchModelBuilder.create("SHOW", "ENTER")
            builder.setTag(referrer ?: "")
            searchModel = builder.build()
        }
        // The entry is reported and recorded only when a non-blank hint was supplied.
        if (!hint.isNullOrBlank()) {
            searchModel?.let {
                SearchModelBuilder.report(it, action = "SHOW", source = "ENTER")
                ReadingRecorder.recordSearch(it)
            }
        }
        searchEditor?.setHint(hint)//hint when there is not key input
        // Without an initial keyword the search page loads. Otherwise an automatic search of type
        // 2 runs, which bypasses the double-tap guard in onSearch.
        if (initialKeyword.isNullOrBlank()) {
            loadData()
        } else {
            searchEditor.notifySearch(initialKeyword!!, 2, true)
        }
        EventReporter.reportPath("path_search_page_show", mapOf("source" to source,
                "camp" to (CampaignConfig.getBookIdOutsideSpecialRange() ?: 0L),
                "history" to searchHistory.state ))
    }

    override fun initView() {
        // The header is sized to the status bar height so the content starts below it.
        searchHead.layoutParams = searchHead.layoutParams.apply {
            height = StatusBarUtil.getStatusBarHeight(requireContext())
        }
        activity?.let {
            StatusBarUtil.setLightMode(it)
        }
        // Listeners are attached here, before initData runs searches or loads that depend on them.
        initListeners()

        searchRecBooks.run {
            layoutManager = LinearLayoutManager(this@SearchTabFragment.context)
            // The item animator is turned off so setNewData swaps rows without animation.
            itemAnimator = null
            recommendAdapter = SearchRecommendAdapter()
            adapter = recommendAdapter
        }
    }

    override fun showHotSearchTags(result: List<HotSearchTag>) {
        PageTracker.endApiTrack("book_search", true)
        // Reaching this point means the tags loaded, so the rank side is marked 1 before the view
        // state is re-evaluated.
        rankState = 1
        updateViewState()

        searchRank.visibility = View.VISIBLE
        searchRank.setRankData(result, object : SearchRankView.RankClickListener {
            override fun onMoreClick() {
                changeSearch()
            }

            override fun onTagClick(tag: HotSearchTag, position: Int) {
                if (isFastDoubleClick()) return

                val name = tag.tagName ?: ""
                // Label tags open the category screen rather than running a search. The click is
                // reported either way, and a blank non-label name is reported with empty content.
                if (tag.isLabel) {
                    activity?.let {
                        ActivityLauncher.startBookCategory(it, arrayListOf(tag.realLabel),
                                "search", true)
                    }
                } else if (name.isNotBlank()) {
                    val builder = SearchModelBuilder.create("SEARCH", "HOT_KEY")
                    builder.setContent(name)
                    builder.setPosition(1)
                    builder.setTag(referrer ?: "")
                    searchKeyword(name, "", builder.build())
                }
                // Positions are reported 1-based, so tag 0 becomes position 1.
                reportPageClick("recommend", name, position = position + 1)
            }
        }, true)

        PageTracker.endPageTrack("book_search")
    }

    override fun showSearchEmpty() {
        // No prediction for the typed text: the earlier predictions are cleared, not left up.
        searchFragment.clearResults()
    }

    override fun showNoMoreResults() {
        dismissLoading()
        showResultContainer()
        // The search result fragment shows its error state inside the result container.
        searchFragment.showError()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        searchEditor?.disposeWatcher()
    }

    override fun onPageResumed() {
        // On resume, only the side that has not loaded is requested again; a side already at 1 is
        // left alone.
        if (rankState != 1) {
            presenter?.loadHotSearchTags()
        }
        if (recommendState != 1) {
            presenter?.loadSearchFlow()
        }
    }

    override fun onRetryRequested() {
        lastKeyword?.let {
            // Retry reuses the fragment's entry model, not the model from the search that failed.
            // Nothing happens if no keyword was ever searched.
            presenter?.searchBook(it, searchModel)
        }
    }

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)
        // The page scrolls back to the top when it becomes visible while still scrolled down.
        if (isVisibleToUser && !isHidden && isAdded && searchContainer.canScrollVertically(-1)) {
            searchContainer.scrollTo(0, 0)
        }
        if (isVisibleToUser) {
            if (!singlePage) EventReporter.reportValue("path_kernel", "key_kernel", "show_search")
            activity?.let {
                StatusBarUtil.setLightMode(it)
            }
            // If new entry values were queued while the view already existed, they are applied on
            // becoming visible by running initData again.
            if (isViewCreated()) {
                if (fromArguments) {
                    initData()
                }
            }
        }
    }

    override fun initArguments(savedInstanceState: Bundle?) {
        singlePage = arguments?.getBoolean("KEY_SINGLE_PAGE") ?: false
        showCancel = arguments?.getBoolean("KEY_SHOW_CANCEL") ?: false
        // The default-tab flag is sent as 1 or 0 in the page-track parameters.
        val isDefaultTab = if (arguments?.getBoolean("IS_DEFAULT_TAB") == true) 1 else 0

        val eventParams = EventParams()
        eventParams.appendDefaultTab(isDefaultTab)
        eventParams.appendDataLoadType("online")
        // This starts the "book_search" page track. showHotSearchTags or showSearchError ends it.
        PageTracker.startPageTrack("book_search", eventParams)
    }

    override fun showPredictResults(recSentenceName: String, predictList: List<SearchBookBean>?) {
        recommendState = 1
        updateViewState()

        // An empty or null prediction list hides both the header and the list. The recommendation
        // side still counts as loaded.
        if (predictList.isNullOrEmpty()) {
            searchRecHead.visibility = View.GONE
            searchRecBooks.visibility = View.GONE
            return
        }
        // The "from" line appears only when a sentence name is given, and is formatted into
        // joy_search_010.
        if (recSentenceName.isEmpty()) {
            searchRecFrom.visibility = View.GONE
        } else {
            val recFrom = ResUtils.formatString(R.string.joy_search_010, recSentenceName)
            searchRecFrom.text = recFrom
            searchRecFrom.visibility = View.VISIBLE
        }

        searchRecHead.visibility = View.VISIBLE
        searchRecBooks.visibility = View.VISIBLE
        // The adapter's keyword is set to the page source string, not to a typed keyword.
        recommendAdapter?.keyword = source
        recommendAdapter?.setNewData(predictList)
    }

    fun searchKeyword(keyword: String?, type: String?, model: NtuSearchModel?) {
        hideKeyboard()
        lastKeyword = keyword
        lastType = type
        // A null keyword still clears lastKeyword and lastType, which disables retry, but starts
        // no search.
        if (keyword == null) {
            return
        }
        dismissLoading()
        // Old results are cleared before the result fragment is swapped in, so stale rows never
        // show while the request runs.
        searchFragment.clearResults()
        showResultFragment(searchFragment)
        presenter?.searchBook(keyword, model)
        // The history filter uses the same "keyword|type" format that onHistoryClick splits. For
        // example, "dragon" with type "" becomes "dragon|".
        searchHistory.filterHistory("$keyword|$lastType")
        searchEditor?.setInputText(keyword)
    }

    override fun showBookResultsWithRecommend(books: List<Book>, lowSimilarity: List<Book>?, keyword: String, searchModel: NtuSearchModel?) {
        dismissLoading()
        showResultContainer()
        searchFragment.showSearchResult(books, lowSimilarity, source, keyword, searchModel?.type)
        ReadingRecorder.recordSearch(searchModel)
        // koc is 1 only when the first book is a KOC result. style is 0 without low-similarity
        // books and 1 with them.
        val whetherExistKoc = books.firstOrNull()?.isKocResult == true
        EventReporter.reportPath("path_search_result_page_show", mapOf("source" to source, "content" to keyword,
                "type" to SearchHistoryStore.typeOf(searchModel?.type),
                "result" to 1, "koc" to if (whetherExistKoc) 1 else 0,
                "style" to if (lowSimilarity.isNullOrEmpty()) 0 else 1))
    }

    // This handles searches with no direct match: result is 0, and style is 2 when fallback books
    // are shown and 3 when there are none.
    override fun showBookResults(books: List<Book>?, keyword: String, searchModel: NtuSearchModel?) {
        dismissLoading()
        showResultContainer()
        searchFragment.showSearchResultWithHeader(source, keyword, searchModel?.type,books)
        ReadingRecorder.recordSearch(searchModel)
        //没有搜索结果的
        EventReporter.reportPath("path_search_result_page_show", mapOf("source" to source, "content" to keyword,
                "type" to SearchHistoryStore.typeOf(searchModel?.type),"result" to 0,
                "style" to if (books.isNullOrEmpty()) 3 else 2))
    }

    override fun showSearchResults(books: List<SearchPredictBean>, keyword: String) {
        // Prediction results replace any earlier content in the same search result fragment.
        searchFragment.clearResults()
        showResultFragment(searchFragment)
        showResultContainer()
        searchFragment.showRecommendResult(source, keyword, books)
        //预搜索的结果展示
        EventReporter.reportPath("path_search_predict_page_show", mapOf("source" to source, "content" to keyword))
    }

    // Accessing either property creates its fragment on first use through the lazies declared
    // above.
    private val errorFragment: ErrorFragment by errorFragmentLazy
    private val searchFragment: SearchResultFragment by searchFragmentLazy

    private fun showResultFragment(fragment: Fragment) {
        // The given fragment replaces the current child of searchResultContainer. The container's
        // visibility is set separately by the callers.
        FragmentUtils.replaceFragment(childFragmentManager, R.id.searchResultContainer, fragment)
    }

    // Every click event carries source, camp and history state. content, default and position are
    // added only when passed.
    private fun reportPageClick(action: String, content: String? = null, isDefault: Boolean? = null, position: Int? = null) {
        val map = mutableMapOf<String, Any>()
        map["source"] = source
        map["camp"] = CampaignConfig.getBookIdOutsideSpecialRange() ?: 0L
        map["history"] = searchHistory.state
        map["action"] = action
        content?.apply {
            map["content"] = this
        }
        isDefault?.let {
            // The value is inverted: isDefault false reports default 1, and true reports 0.
            map["default"] = if (!isDefault) 1 else 0
        }
        position?.let {
            map["position"] = it
        }
        EventReporter.reportPath("path_search_page_click",map)
    }
}
