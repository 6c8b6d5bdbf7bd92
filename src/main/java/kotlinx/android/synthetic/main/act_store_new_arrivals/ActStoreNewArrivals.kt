// Accessors for the views of layout act_store_new_arrivals, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_store_new_arrivals

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * error_layout is only View-typed, so showing or hiding it through visibility needs no cast.
 */
val Activity.error_layout: android.view.View get() = findViewById(R.id.error_layout)
val Fragment.error_layout: android.view.View get() = requireView().findViewById(R.id.error_layout)
val Dialog.error_layout: android.view.View get() = findViewById(R.id.error_layout)
val View.error_layout: android.view.View get() = findViewById(R.id.error_layout)
/**
 * Same name, id and type as iv_back in the act_language_choose package. Only the import separates
 * them, and the lookup is identical.
 */
val Activity.iv_back: android.widget.ImageView get() = findViewById(R.id.iv_back)
val Fragment.iv_back: android.widget.ImageView get() = requireView().findViewById(R.id.iv_back)
val Dialog.iv_back: android.widget.ImageView get() = findViewById(R.id.iv_back)
val View.iv_back: android.widget.ImageView get() = findViewById(R.id.iv_back)
/**
 * recycler is a different id from the recyclerview used by other layouts, so this accessor never
 * returns their list view.
 */
val Activity.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recycler)
val Fragment.recycler: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.recycler)
val Dialog.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recycler)
val View.recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recycler)
/**
 * tv_title and tv_title_fake are separate ids. tv_title_fake is only a View, so setting text on it
 * needs a cast.
 */
val Activity.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
val Fragment.tv_title: android.widget.TextView get() = requireView().findViewById(R.id.tv_title)
val Dialog.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
/**
 * The View form serves code holding an inflated root. It searches only that root and what lies
 * beneath it.
 */
val View.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
val Activity.tv_title_fake: android.view.View get() = findViewById(R.id.tv_title_fake)
val Fragment.tv_title_fake: android.view.View get() = requireView().findViewById(R.id.tv_title_fake)
val Dialog.tv_title_fake: android.view.View get() = findViewById(R.id.tv_title_fake)
val View.tv_title_fake: android.view.View get() = findViewById(R.id.tv_title_fake)
