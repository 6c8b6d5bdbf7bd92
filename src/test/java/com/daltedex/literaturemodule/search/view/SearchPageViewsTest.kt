/*
 * Builds the search page views directly from the application context and a null attribute set,
 * with no activity. The history test sets up preference storage and adds entries through
 * SearchHistoryStore before the view reads them. The rank tests pass a tag list and a click
 * listener to setRankData and measure and lay out the view by hand so its RecyclerView binds rows.
 * The last test binds a book with no recommendations to SearchRecBookView.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ShadowMMKV
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.search.SearchHistoryStore
import com.daltedex.literaturemodule.search.bean.HotSearchTag
import com.daltedex.literaturemodule.view.flowlayout.MaxLineTagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The search page's history tags and hot-tag ranking, shown from stored keywords and a tag list. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class SearchPageViewsTest {

    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun historyShowsStoredKeywordsAndReportsTheClickedEntry() {
        // Set up and cleared first so the view shows only the two entries added here.
        PrefsManager.init(context, "literature_sp", Context.MODE_PRIVATE)
        SearchHistoryStore.clearSearchHistory()
        SearchHistoryStore().addSearchHistory("dragon")
        // Added last, so it is the newest entry and appears as the first tag.
        SearchHistoryStore().addSearchHistory("moon|tag")

        val view = SearchHistoryView(context, null)
        val clicks = ArrayList<String>()
        view.setHistory(object : SearchHistoryView.HistoryCallback {
            override fun onHistoryClick(itemText: String, position: Int) { clicks.add("$position:$itemText") }
            override fun onHistoryClear() { clicks.add("clear") }
        })

        val flows = view.findViewById<MaxLineTagFlowLayout>(R.id.historyFlows)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(2, flows.childCount)
        // the part after "|" is kept in the entry but not shown
        assertEquals("moon", flows.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        flows.getChildAt(0).performClick()
        view.findViewById<View>(R.id.historyClear).performClick()

        // The click reports the stored text, including its "|tag" part, with position 0; clearing
        // hides the view and empties the stored history.
        assertEquals(listOf("0:moon|tag", "clear"), clicks)
        assertEquals(View.GONE, view.visibility)
        assertEquals(0, SearchHistoryStore.getSearchHistory().size)
    }

    @Test
    fun hotTagsAreRankedAndAClickReportsTheTag() {
        val view = SearchRankView(context, null)
        val tags = (1..12).map { HotSearchTag("tag$it") }
        val clicked = ArrayList<String>()
        view.setRankData(tags, object : SearchRankView.RankClickListener {
            override fun onTagClick(tag: HotSearchTag, position: Int) { clicked.add("$position:${tag.tagName}") }
            override fun onMoreClick() { clicked.add("more") }
        }, false)
        // AT_MOST 1920 lets the view choose its own height, which layout then uses.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)

        val list = view.findViewById<RecyclerView>(R.id.rankTags)
        // ten slots at most, numbered from 1
        assertEquals(10, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1", first.findViewById<TextView>(R.id.tvNumberRank).text.toString())
        assertEquals("tag1", first.findViewById<TextView>(R.id.tvTitleRank).text.toString())
        first.performClick()
        view.findViewById<View>(R.id.rankChange).performClick()
        assertEquals(listOf("0:tag1", "more"), clicked)
    }

    @Test
    fun rankShowsAgainWhenTagsFollowAnEmptyList() {
        val view = SearchRankView(context, null)
        val listener = object : SearchRankView.RankClickListener {
            override fun onTagClick(tag: HotSearchTag, position: Int) {}
            override fun onMoreClick() {}
        }
        // An empty list first, then one tag: the view is expected to become visible again and not
        // stay as the empty list left it.
        view.setRankData(emptyList(), listener, false)
        view.setRankData(listOf(HotSearchTag("tag1")), listener, false)

        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun bookWithoutRecommendationsShowsAnEmptyBlurb() {
        val view = SearchRecBookView(context, null)
        val book = Book().apply {
            bookId = 7
            bookTitle = "Tide"
            // The case checked is an empty recommendations list, not a null one.
            recommendations = emptyList()
        }

        view.bind(book, Color.BLACK, "search", 0)

        // trim() allows for surrounding whitespace; apart from that, the blurb must be empty.
        assertEquals("", view.findViewById<TextView>(R.id.bookRecommend).text.toString().trim())
    }
}
