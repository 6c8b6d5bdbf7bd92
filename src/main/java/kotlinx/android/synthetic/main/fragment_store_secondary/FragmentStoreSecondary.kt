// Accessors for the views of layout fragment_store_secondary, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.fragment_store_secondary

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.frag_container: android.view.View get() = findViewById(R.id.frag_container)
val Fragment.frag_container: android.view.View get() = requireView().findViewById(R.id.frag_container)
val Dialog.frag_container: android.view.View get() = findViewById(R.id.frag_container)
val View.frag_container: android.view.View get() = findViewById(R.id.frag_container)
val Activity.frag_store_secondary: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.frag_store_secondary)
val Fragment.frag_store_secondary: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.frag_store_secondary)
val Dialog.frag_store_secondary: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.frag_store_secondary)
val View.frag_store_secondary: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.frag_store_secondary)
