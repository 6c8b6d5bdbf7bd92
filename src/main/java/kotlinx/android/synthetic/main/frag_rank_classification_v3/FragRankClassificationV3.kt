// Accessors for the views of layout frag_rank_classification_v3, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_rank_classification_v3

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.layout_list_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.layout_list_recycler)
val Fragment.layout_list_recycler: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.layout_list_recycler)
val Dialog.layout_list_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.layout_list_recycler)
val View.layout_list_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.layout_list_recycler)
val Activity.tv_error: android.view.View get() = findViewById(R.id.tv_error)
val Fragment.tv_error: android.view.View get() = requireView().findViewById(R.id.tv_error)
val Dialog.tv_error: android.view.View get() = findViewById(R.id.tv_error)
val View.tv_error: android.view.View get() = findViewById(R.id.tv_error)
