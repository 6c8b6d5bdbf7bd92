// Accessors for the views of layout frag_search_container, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_search_container

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Supplies getters for the ten views of frag_search_container, keyed by resource id and defined
 * once for each of Activity, Fragment, Dialog and View as receiver. Reading one runs findViewById
 * on that receiver's hierarchy and casts the match to the declared class, which here includes the
 * module's own scroller, editor, rank and history views and a SmartRefreshLayout. Nothing is
 * cached and nothing is shared between getters, so repeated reads repeat the tree search. The
 * layout must be set or inflated before a read, and Fragment reads also need a live fragment view.
 */
val Activity.searchContainer: com.daltedex.literaturemodule.view.TouchConsecutiveScrollerLayout get() = findViewById(R.id.searchContainer)
/**
 * Goes through requireView(), which throws IllegalStateException outside the fragment's view
 * lifecycle instead of yielding null.
 */
val Fragment.searchContainer: com.daltedex.literaturemodule.view.TouchConsecutiveScrollerLayout get() = requireView().findViewById(R.id.searchContainer)
val Dialog.searchContainer: com.daltedex.literaturemodule.view.TouchConsecutiveScrollerLayout get() = findViewById(R.id.searchContainer)
/**
 * Searches this view and its descendants only; reading it from a child of searchContainer will not
 * find the container above it.
 */
val View.searchContainer: com.daltedex.literaturemodule.view.TouchConsecutiveScrollerLayout get() = findViewById(R.id.searchContainer)
/**
 * A view of another class carrying the searchEditor id makes this read throw ClassCastException.
 */
val Activity.searchEditor: com.daltedex.literaturemodule.search.view.SearchEditorView get() = findViewById(R.id.searchEditor)
val Fragment.searchEditor: com.daltedex.literaturemodule.search.view.SearchEditorView get() = requireView().findViewById(R.id.searchEditor)
val Dialog.searchEditor: com.daltedex.literaturemodule.search.view.SearchEditorView get() = findViewById(R.id.searchEditor)
val View.searchEditor: com.daltedex.literaturemodule.search.view.SearchEditorView get() = findViewById(R.id.searchEditor)
/**
 * searchHead is exposed only as View, so callers needing more than View methods must cast.
 */
val Activity.searchHead: android.view.View get() = findViewById(R.id.searchHead)
val Fragment.searchHead: android.view.View get() = requireView().findViewById(R.id.searchHead)
val Dialog.searchHead: android.view.View get() = findViewById(R.id.searchHead)
val View.searchHead: android.view.View get() = findViewById(R.id.searchHead)
/**
 * SearchRankView is the declared type, and the cast to it is checked each time the getter runs.
 */
val Activity.searchRank: com.daltedex.literaturemodule.search.view.SearchRankView get() = findViewById(R.id.searchRank)
val Fragment.searchRank: com.daltedex.literaturemodule.search.view.SearchRankView get() = requireView().findViewById(R.id.searchRank)
val Dialog.searchRank: com.daltedex.literaturemodule.search.view.SearchRankView get() = findViewById(R.id.searchRank)
val View.searchRank: com.daltedex.literaturemodule.search.view.SearchRankView get() = findViewById(R.id.searchRank)
/**
 * Each read returns the RecyclerView present now; a reference kept across a rebuild of the
 * fragment's view still points at the old instance.
 */
val Activity.searchRecBooks: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.searchRecBooks)
val Fragment.searchRecBooks: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.searchRecBooks)
val Dialog.searchRecBooks: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.searchRecBooks)
val View.searchRecBooks: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.searchRecBooks)
/**
 * A missing searchRecFrom id makes findViewById return null, which the non-null declared TextView
 * type turns into an exception at this read.
 */
val Activity.searchRecFrom: android.widget.TextView get() = findViewById(R.id.searchRecFrom)
val Fragment.searchRecFrom: android.widget.TextView get() = requireView().findViewById(R.id.searchRecFrom)
val Dialog.searchRecFrom: android.widget.TextView get() = findViewById(R.id.searchRecFrom)
val View.searchRecFrom: android.widget.TextView get() = findViewById(R.id.searchRecFrom)
val Activity.searchRecHead: android.view.View get() = findViewById(R.id.searchRecHead)
val Fragment.searchRecHead: android.view.View get() = requireView().findViewById(R.id.searchRecHead)
val Dialog.searchRecHead: android.view.View get() = findViewById(R.id.searchRecHead)
val View.searchRecHead: android.view.View get() = findViewById(R.id.searchRecHead)
/**
 * searchResultContainer is typed View, so container-specific methods need a cast.
 */
val Activity.searchResultContainer: android.view.View get() = findViewById(R.id.searchResultContainer)
val Fragment.searchResultContainer: android.view.View get() = requireView().findViewById(R.id.searchResultContainer)
val Dialog.searchResultContainer: android.view.View get() = findViewById(R.id.searchResultContainer)
val View.searchResultContainer: android.view.View get() = findViewById(R.id.searchResultContainer)
/**
 * SmartRefreshLayout comes from the scwang smartrefresh library; a view of another class under
 * this id throws ClassCastException on read.
 */
val Activity.searchRefresh: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.searchRefresh)
val Fragment.searchRefresh: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = requireView().findViewById(R.id.searchRefresh)
val Dialog.searchRefresh: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.searchRefresh)
val View.searchRefresh: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.searchRefresh)
/**
 * This and the other nine getters are independent, so they may be read in any order once the view
 * exists.
 */
val Activity.searchHistory: com.daltedex.literaturemodule.search.view.SearchHistoryView get() = findViewById(R.id.searchHistory)
val Fragment.searchHistory: com.daltedex.literaturemodule.search.view.SearchHistoryView get() = requireView().findViewById(R.id.searchHistory)
val Dialog.searchHistory: com.daltedex.literaturemodule.search.view.SearchHistoryView get() = findViewById(R.id.searchHistory)
val View.searchHistory: com.daltedex.literaturemodule.search.view.SearchHistoryView get() = findViewById(R.id.searchHistory)
