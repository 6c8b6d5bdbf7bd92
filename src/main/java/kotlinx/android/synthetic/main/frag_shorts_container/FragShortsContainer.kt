// Accessors for the views of layout frag_shorts_container, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_shorts_container

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Gives access to the four views of frag_shorts_container by resource id through extension
 * properties on Activity, Fragment, Dialog and View. Every read is a new findViewById whose result
 * is cast to the declared type, and no reference is kept. Fragment reads depend on requireView()
 * and so on the fragment's view being alive.
 */
val Activity.shorts_error_view: android.widget.FrameLayout get() = findViewById(R.id.shorts_error_view)
/**
 * Outside the span from onCreateView to onDestroyView, requireView() throws IllegalStateException.
 */
val Fragment.shorts_error_view: android.widget.FrameLayout get() = requireView().findViewById(R.id.shorts_error_view)
val Dialog.shorts_error_view: android.widget.FrameLayout get() = findViewById(R.id.shorts_error_view)
val View.shorts_error_view: android.widget.FrameLayout get() = findViewById(R.id.shorts_error_view)
val Activity.shorts_head: android.view.View get() = findViewById(R.id.shorts_head)
val Fragment.shorts_head: android.view.View get() = requireView().findViewById(R.id.shorts_head)
val Dialog.shorts_head: android.view.View get() = findViewById(R.id.shorts_head)
val View.shorts_head: android.view.View get() = findViewById(R.id.shorts_head)
/**
 * Reads after the view hierarchy is rebuilt return the new RecyclerView, not one obtained earlier.
 */
val Activity.shorts_recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.shorts_recyclerview)
val Fragment.shorts_recyclerview: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.shorts_recyclerview)
val Dialog.shorts_recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.shorts_recyclerview)
val View.shorts_recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.shorts_recyclerview)
/**
 * If shorts_refresh_layout is not a SmartRefreshLayout in the inflated layout, the cast fails with
 * ClassCastException on read.
 */
val Activity.shorts_refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.shorts_refresh_layout)
val Fragment.shorts_refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = requireView().findViewById(R.id.shorts_refresh_layout)
val Dialog.shorts_refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.shorts_refresh_layout)
val View.shorts_refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.shorts_refresh_layout)
