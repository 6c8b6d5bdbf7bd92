// Accessors for the views of layout act_search_new_layout, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_search_new_layout

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * container_search and nested_scroll_view are only View-typed, so scrolling or child calls beyond
 * View need a cast.
 */
val Activity.container_search: android.view.View get() = findViewById(R.id.container_search)
val Fragment.container_search: android.view.View get() = requireView().findViewById(R.id.container_search)
val Dialog.container_search: android.view.View get() = findViewById(R.id.container_search)
/**
 * The View form searches the receiver and its descendants, the receiver included. A view with this
 * id outside that subtree is not found, even if it is on screen.
 */
val View.container_search: android.view.View get() = findViewById(R.id.container_search)
val Activity.nested_scroll_view: android.view.View get() = findViewById(R.id.nested_scroll_view)
val Fragment.nested_scroll_view: android.view.View get() = requireView().findViewById(R.id.nested_scroll_view)
val Dialog.nested_scroll_view: android.view.View get() = findViewById(R.id.nested_scroll_view)
val View.nested_scroll_view: android.view.View get() = findViewById(R.id.nested_scroll_view)
/**
 * rvRankSearch, search_history_view and search_edit_view are app view classes. The cast checks the
 * class actually inflated, so giving one of these ids to a different class in the XML makes the
 * read throw ClassCastException.
 */
val Activity.rvRankSearch: com.daltedex.literaturemodule.search.view.SearchRankView get() = findViewById(R.id.rvRankSearch)
val Fragment.rvRankSearch: com.daltedex.literaturemodule.search.view.SearchRankView get() = requireView().findViewById(R.id.rvRankSearch)
val Dialog.rvRankSearch: com.daltedex.literaturemodule.search.view.SearchRankView get() = findViewById(R.id.rvRankSearch)
val View.rvRankSearch: com.daltedex.literaturemodule.search.view.SearchRankView get() = findViewById(R.id.rvRankSearch)
val Activity.search_history_view: com.daltedex.literaturemodule.search.view.SearchHistoryViewNew get() = findViewById(R.id.search_history_view)
/**
 * Each fragment read pays for requireView() plus a tree walk. Holding the result in a local inside
 * one method avoids repeating both.
 */
val Fragment.search_history_view: com.daltedex.literaturemodule.search.view.SearchHistoryViewNew get() = requireView().findViewById(R.id.search_history_view)
val Dialog.search_history_view: com.daltedex.literaturemodule.search.view.SearchHistoryViewNew get() = findViewById(R.id.search_history_view)
val View.search_history_view: com.daltedex.literaturemodule.search.view.SearchHistoryViewNew get() = findViewById(R.id.search_history_view)
val Activity.search_edit_view: com.daltedex.literaturemodule.search.view.SearchEditViewNew get() = findViewById(R.id.search_edit_view)
val Fragment.search_edit_view: com.daltedex.literaturemodule.search.view.SearchEditViewNew get() = requireView().findViewById(R.id.search_edit_view)
/**
 * Dialog form: findViewById looks in the dialog's window, so the edit view is found only when this
 * layout is the dialog's content.
 */
val Dialog.search_edit_view: com.daltedex.literaturemodule.search.view.SearchEditViewNew get() = findViewById(R.id.search_edit_view)
val View.search_edit_view: com.daltedex.literaturemodule.search.view.SearchEditViewNew get() = findViewById(R.id.search_edit_view)
