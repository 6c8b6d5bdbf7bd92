// Accessors for the views of layout frag_search_result, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_search_result

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.resultError: android.view.View get() = findViewById(R.id.resultError)
val Fragment.resultError: android.view.View? get() = view?.findViewById(R.id.resultError)
val Dialog.resultError: android.view.View get() = findViewById(R.id.resultError)
val View.resultError: android.view.View get() = findViewById(R.id.resultError)
val Activity.resultRecycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.resultRecycler)
val Fragment.resultRecycler: androidx.recyclerview.widget.RecyclerView? get() = view?.findViewById(R.id.resultRecycler)
val Dialog.resultRecycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.resultRecycler)
val View.resultRecycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.resultRecycler)
