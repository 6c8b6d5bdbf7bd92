// Accessors for the views of layout fragment_store_tab_v2, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.fragment_store_tab_v2

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Gives the three views of fragment_store_tab_v2 as extension properties on Activity, Fragment,
 * Dialog and View, each doing a fresh findViewById by resource id and casting to the declared
 * type. The error_view and recyclerview ids are also named in other packages here and map to the
 * same R.id constants.
 */
val Activity.error_view: android.view.View get() = findViewById(R.id.error_view)
/**
 * Fragment reads throw IllegalStateException from requireView() when no fragment view exists.
 */
val Fragment.error_view: android.view.View get() = requireView().findViewById(R.id.error_view)
val Dialog.error_view: android.view.View get() = findViewById(R.id.error_view)
val View.error_view: android.view.View get() = findViewById(R.id.error_view)
val Activity.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
val Fragment.recyclerview: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.recyclerview)
val Dialog.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
val View.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
/**
 * The SmartRefreshLayout cast is checked when the getter runs, not at compile time against the
 * layout.
 */
val Activity.refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.refresh_layout)
val Fragment.refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = requireView().findViewById(R.id.refresh_layout)
val Dialog.refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.refresh_layout)
val View.refresh_layout: com.scwang.smartrefresh.layout.SmartRefreshLayout get() = findViewById(R.id.refresh_layout)
