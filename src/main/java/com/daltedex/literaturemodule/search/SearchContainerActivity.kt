/*
 * Runs a search screen that shows either a home area (hot tags and search history in
 * nested_scroll_view) or a results area (a fragment in container_search). Every search trigger,
 * whether a typed query, a history tag or a hot tag, goes through doSearch. doSearch records the
 * keyword, adds a history entry and asks the presenter for books. The presenter answers through
 * the SearchView methods, which switch the visible area and send tracker events. The flags
 * hotLoaded and historyCleared decide whether clearing the query just switches layouts or requests
 * hot tags first.
 */
package com.daltedex.literaturemodule.search

import android.content.Context
import android.os.IBinder
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.cloud.noveltracer.NtuActionTracer
import com.cloud.noveltracer.search.NtuSearchBuilder
import com.cloud.noveltracer.search.NtuSearchModel
import com.daltedex.library.stat.EventTracker
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.LanguageUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.global.log.Logger
import com.daltedex.literaturemodule.search.SearchHistoryStore as SearchHistoryManager
import com.daltedex.literaturemodule.search.contract.SearchPresenter
import com.daltedex.literaturemodule.search.contract.SearchView
import com.daltedex.literaturemodule.search.bean.HotSearchTag
import com.daltedex.literaturemodule.search.presenter.SearchNewPresenter
import com.daltedex.literaturemodule.search.view.SearchEditViewNew
import com.daltedex.literaturemodule.search.view.SearchHistoryViewNew
import com.daltedex.literaturemodule.search.view.SearchRankView
import com.daltedex.literaturemodule.utils.ClickUtils
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.ToastUtils
import kotlinx.android.synthetic.main.act_search_new_layout.*

class SearchContainerActivity : BaseMvpFragmentActivity<SearchPresenter>(), SearchView {

    // Hint tag from the launch intent; a query equal to it is tagged "CRS" instead of "KEY".
    private var searchTag: String? = null
    private var ntuTag: String? = null
    private var ntuModel: NtuSearchModel? = null
    private var searchContent: String? = null

    // Created lazily on the first search and reused for later ones.
    private var resultFragment: SearchResultFragment? = null
    private var historyManager: SearchHistoryManager? = null
    private var initialized = false
    // Set once a hot-tag load has been requested, so clear() does not request it again before the
    // tags arrive.
    private var historyCleared = false
    private var hotLoaded = false
    // Last searched keyword; the result fragment's retry searches it again.
    private var currentKeyword: String? = null
    private var currentType: String? = null

    // Position of the last ACTION_DOWN, compared against moves to detect a drag.
    private var touchDownX = 0f
    private var touchDownY = 0f
    // Analytics origin: "library" or "discover", decided from the NTU tag in parseIntent.
    private var source = "discover"
    // Analytics label for result events: "discover" for a launch query, otherwise "result" or
    // "search" as set at the end of doSearch.
    private var resultSource = ""

    override fun getPresenterClass(): Class<out SearchPresenter> = SearchNewPresenter::class.java

    override fun getLayoutId(): Int = R.layout.act_search_new_layout

    override fun initViews() {
        super.initViews()
        parseIntent()
        if (searchContent != null) {
            // A requested position of 2 makes the i > 1 test in onSearch true, so this launch
            // search runs without the isClickBlocked check.
            search_edit_view?.mCallback?.onSearch(searchContent!!, 2, true)
            // Set after the search call so that it replaces the "search" or "result" label
            // doSearch just assigned.
            resultSource = "discover"
        } else {
            // Marks the hot tags as requested before asking for them, so clear() will not send a
            // second request.
            historyCleared = true
            presenter?.loadHotSearchTags()
        }
        historyManager = SearchHistoryManager()
        EventTracker.record("path_search_page_show", "source", source)
        EventTracker.record("search_page_show", "language", LanguageUtil.getLanguage())
    }

    private fun parseIntent() {
        searchTag = intent.getStringExtra(TAG_SEARCH)
        ntuTag = intent.getStringExtra(TAG_SEARCH_NTU)
        // A null tag fails the == true test, so source falls back to "discover".
        source = if (ntuTag?.contains("00415000") == true) "library" else "discover"
        searchContent = intent.getStringExtra(TAG_SEARCH_CONTENT)
        ntuModel = intent.getParcelableExtra(EXTRA_SEARCH_MODEL)
        // Without a passed model, a default SHOW/ENTER model is built with the NTU tag, or "" when
        // there is none.
        if (ntuModel == null) {
            ntuModel = NtuSearchBuilder.create("SHOW", "ENTER").apply {
                setTag(ntuTag ?: "")
            }.build()
        }

        if (searchTag != null && !TextUtils.isEmpty(searchTag)) {
            ntuModel?.let { NtuSearchBuilder.report(it, action = "SHOW", source = "ENTER") }
            reportSearch(ntuModel)
            searchTag?.let { search_edit_view.setHintTag(it) }
        } else if (ntuTag != null && ntuTag!!.isNotEmpty()) {
            Logger.log("SearchContainerActivity", "ntu = $ntuTag")
        }

        // Touching the home area hides the keyboard; returning false leaves the touch to the
        // scroll view.
        nested_scroll_view?.setOnTouchListener { _, _ ->
            hideInputKeyboard()
            false
        }

        search_history_view?.mCallback = object : SearchHistoryViewNew.Callback {
            override fun onTagClick(name: String, i: Int) {
                // A second tap within 1000 ms on the history view is dropped.
                if (ClickUtils.isFastClick(1000L, search_history_view)) return
                if (isClickBlocked()) return
                // History entries are stored as "keyword|type"
                val index = name.indexOf("|")
                // Splits at the first "|": "dragon|2" gives keyword "dragon" and type "2", while
                // "dragon" gives type "".
                val keyword = if (index < 0) name else name.subSequence(0, index)
                val type = if (index < 0) "" else name.subSequence(index + 1, name.length)
                val ntuModel = NtuSearchBuilder.create("SEARCH", "HISTORY").apply {
                    setContent(keyword.toString())
                    // Tracker positions are 1-based, so the first tag reports 1.
                    setPosition(i + 1)
                    setTag(ntuTag ?: "")
                }.build()
                doSearch(keyword.toString(), type.toString(), ntuModel)
                trackPathClick("history", name)
                EventTracker.record("search_page_history_click", mutableMapOf(
                        "content" to keyword.toString(),
                        "language" to LanguageUtil.getLanguage()))
            }
        }

        search_edit_view?.mCallback = object : SearchEditViewNew.Callback {
            override fun onSearch(name: String, i: Int, isDefaultSearch: Boolean) {
                // For i of 0 or 1 the search runs only while the screen is not closing; any other
                // i skips that check.
                if (i < 0 || i > 1 || !isClickBlocked()) {
                    // A query equal to this string resource is shown back as a toast and never
                    // searched.
                    if (name == getString(R.string.joy_search_001)) {
                        ToastUtils.showTextToast(this@SearchContainerActivity, getString(R.string.joy_search_001))
                        return
                    }
                    val sourceType = if (name == searchTag) "CRS" else "KEY"
                    val ntuModel = NtuSearchBuilder.create("SEARCH", sourceType).apply {
                        setContent(name)
                        setPosition(1)
                        setTag(ntuTag ?: "")
                    }.build()
                    doSearch(name, "", ntuModel)
                    trackPathClick("search", name)
                    // "default" is 0 when the default text was searched and 1 otherwise.
                    EventTracker.record("search_page_search_click", mutableMapOf(
                            "content" to name,
                            "default" to if (isDefaultSearch) 0 else 1,
                            "language" to LanguageUtil.getLanguage()))
                }
            }

            // Once hot tags have loaded, clearing returns to the home layout and shows history
            // only if it has entries; before that, it requests hot tags once.
            override fun clear() {
                if (hotLoaded) {
                    showHomeLayout()
                    if (getSearchHistory()?.getHistory()?.size!! > 0)
                        search_history_view?.visibility = View.VISIBLE
                    else
                        search_history_view?.visibility = View.GONE
                } else if (!historyCleared) {
                    historyCleared = true
                    presenter?.loadHotSearchTags()
                }
            }

            override fun onTextChanged(message: String) {
            }
        }
    }

    override fun showHotSearch(result: List<HotSearchTag>) {
        dismissLoading()
        // After this, clear() only switches layouts instead of loading tags.
        hotLoaded = true
        showHotLayout()
        (rvRankSearch as View).visibility = View.VISIBLE
        rvRankSearch.setRankData(result, object : SearchRankView.RankClickListener {
            override fun onMoreClick() = changeHotSearch()

            override fun onTagClick(hot: HotSearchTag, pos: Int) {
            val tag = hot.tagName ?: ""
            // Blank tag names and taps while finishing are ignored.
            if (tag.isNotBlank() && !isClickBlocked()) {
                val ntuModel = NtuSearchBuilder.create("SEARCH", "HOT_KEY").apply {
                    setContent(tag)
                    setPosition(1)
                    setTag(ntuTag ?: "")
                }.build()
                doSearch(tag, "", ntuModel)
                trackPathClick("recommend", tag)
                EventTracker.record("search_page_popular_click", mutableMapOf(
                        "content" to tag,
                        "position" to pos + 1,
                        "language" to LanguageUtil.getLanguage()))
            }
            }
        }, false)
    }

    // Leaves the layout as it is and only toasts; "result" 1 here pairs with 0 in
    // showSearchResults.
    override fun showNoResult(keyword: String, model: NtuSearchModel?) {
        dismissLoading()
        reportSearch(model)
        ToastUtils.showTextToast(this@SearchContainerActivity, getString(R.string.joy_search_006))
        EventTracker.record("path_search_result_page_show", mutableMapOf(
                "source" to resultSource,
                "content" to keyword,
                "result" to 1))
        EventTracker.record("search_no_result_toast", mutableMapOf(
                "content" to keyword,
                "language" to LanguageUtil.getLanguage(),
                "type" to 0))
    }

    override fun showError() {
        dismissLoading()
        showResultLayout()
        // Resuming the error page reloads hot tags, not the failed search.
        showFragment(ErrorFragment.newInstance(object : PageListener {
            override fun onPageResumed() {
                presenter?.loadHotSearchTags()
            }
        }))
    }

    // Switches to the results area and puts the existing fragment into its loading state; nothing
    // happens in the fragment if none was created yet.
    override fun showSearchLoading() {
        dismissLoading()
        showResultLayout()
        resultFragment?.showLoading()
    }

    override fun showSearchResults(result: List<Book>, keyword: String, model: NtuSearchModel?) {
        dismissLoading()
        showResultLayout()
        resultFragment?.showSearchResult(result, null, resultSource, keyword, null)
        reportSearch(model)
        EventTracker.record("path_search_result_page_show", mutableMapOf(
                "source" to resultSource,
                "content" to keyword,
                "result" to 0))
        EventTracker.record("search_result_page_show", mutableMapOf(
                "source" to SearchHistoryManager.sourceOf(model?.type),
                "content" to keyword,
                "language" to LanguageUtil.getLanguage(),
                "type" to if (result.firstOrNull() != null && result.firstOrNull()!!.isKocResult) 1 else 0))
    }

    // Hides the keyboard once a drag passes 25 px on either axis, for example a move from
    // (100,100) to (130,110). The event always continues to super.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = ev?.x ?: 0f
                touchDownY = ev?.y ?: 0f
            }
            MotionEvent.ACTION_MOVE -> {
                var moveX = ev?.x ?: 0f
                var moveY = ev?.y ?: 0f
                if (Math.abs(moveX - touchDownX) > 25 || Math.abs(moveY - touchDownY) > 25) {
                    hideInputKeyboard()
                }
            }

        }
        return super.dispatchTouchEvent(ev)
    }

    // Each call places the fragment into container_search, which replaces any error page shown
    // there.
    private fun ensureResultFragment() {
        if (resultFragment == null) {
            resultFragment = SearchResultFragment.create(object : SearchResultFragment.OnRetryListener {
                override fun onRetryRequested() {
                    // Retry uses the activity's launch-time ntuModel, not the model of the search
                    // being retried.
                    currentKeyword?.let { presenter?.searchBook(it, ntuModel) }
                }
            })
        }
        resultFragment?.let { showFragment(it) }
    }

    private fun showResultLayout() {
        (nested_scroll_view as View).visibility = View.GONE
        (container_search as View).visibility = View.VISIBLE
    }

    // The first call only sets initialized; each later return to the home layout reports the
    // launch model.
    private fun showHomeLayout() {
        (nested_scroll_view as View).visibility = View.VISIBLE
        (container_search as View).visibility = View.GONE
        if (initialized)
            reportSearch(ntuModel)
        initialized = true
    }

    // Same layout switch as showHomeLayout but without reporting.
    private fun showHotLayout() {
        (container_search as View).visibility = View.GONE
        (nested_scroll_view as View).visibility = View.VISIBLE
    }

    // Taps are dropped once the screen is on its way out.
    private fun isClickBlocked(): Boolean = isFinishing || isDestroyed

    // Does nothing when no view has focus or the focused view has no window token.
    private fun hideInputKeyboard() {
        val view = this.getCurrentFocus()
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (view != null) {
            val binder: IBinder? = view.windowToken
            if (binder != null) {
                manager.hideSoftInputFromWindow(binder, 2)
            }
        }
    }

    // Reloads the hot tags and records the "change" click.
    fun changeHotSearch() {
        historyCleared = true
        presenter?.loadHotSearchTags()
        trackPathClick("change")
        EventTracker.record("search_page_popular_change", "language", LanguageUtil.getLanguage())
    }

    fun getSearchHistory(): SearchHistoryManager? {
        return historyManager
    }

    // The content key is omitted when content is null.
    fun trackPathClick(action: String, content: String? = null) {
        val args = mutableMapOf<String, Any>()
        args["source"] = source
        args["action"] = action
        if (content != null)
            args["content"] = content
        EventTracker.record("path_search_page_click", args)
    }

    // A null keyword skips the search but still clears currentKeyword and recomputes resultSource.
    fun doSearch(keyword: String?, type: String?, model: NtuSearchModel?) {
        hideInputKeyboard()
        currentKeyword = keyword
        currentType = type
        if (keyword != null) {
            dismissLoading()
            // Clears old results before the fragment is shown again for the new query.
            resultFragment?.clearResults()
            ensureResultFragment()
            presenter?.searchBook(keyword, model)
            // Stored as "keyword|type" to match the split in onTagClick. Keyword "dragon" with
            // type "" gives "dragon|"; a null type is appended as the text "null".
            val content = StringBuilder(keyword).append("|").append(currentType).toString()
            search_history_view?.addHistory(content)
            search_edit_view?.setSearchText(keyword)
        }
        // Reads visibility before the presenter responds, so it reflects the layout that was
        // showing when the search started.
        resultSource = if ((container_search as View).visibility == View.VISIBLE) "result" else "search"
    }

    override fun onDestroy() {
        super.onDestroy()
        search_edit_view.dispose()
    }

    private fun showFragment(fragment: Fragment) {
        // Every shown fragment replaces whatever is in container_search.
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.container_search, fragment)
    }

    private fun reportSearch(ntuModel: NtuSearchModel?) {
        // Forwards the model unchanged, including null.
        NtuActionTracer.report(ntuModel)
    }

    companion object {
        /**
         * Intent extra keys read in parseIntent.
         */
        const val TAG_SEARCH = "extra_tag_search"
        const val TAG_SEARCH_NTU = "extra_tag_search_ntu"
        const val TAG_SEARCH_CONTENT = "extra_tag_search_content"
        const val EXTRA_SEARCH_MODEL = "extra_search_model"
    }
}
