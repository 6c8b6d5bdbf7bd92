// Accessors for the views of layout frag_book_catalog, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_book_catalog

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Each getter searches afresh on every read and returns the first matching view, so code that
 * updates the chapter count often can keep the TextView in a local.
 */
val Activity.frag_book_catalog_chapter_count: android.widget.TextView get() = findViewById(R.id.frag_book_catalog_chapter_count)
val Fragment.frag_book_catalog_chapter_count: android.widget.TextView get() = requireView().findViewById(R.id.frag_book_catalog_chapter_count)
val Dialog.frag_book_catalog_chapter_count: android.widget.TextView get() = findViewById(R.id.frag_book_catalog_chapter_count)
val View.frag_book_catalog_chapter_count: android.widget.TextView get() = findViewById(R.id.frag_book_catalog_chapter_count)
/**
 * Through a Fragment, these accessors need the fragment's view to exist, because requireView()
 * throws before it is created and after it is destroyed.
 */
val Activity.frag_book_catalog_close: android.view.View get() = findViewById(R.id.frag_book_catalog_close)
val Fragment.frag_book_catalog_close: android.view.View get() = requireView().findViewById(R.id.frag_book_catalog_close)
val Dialog.frag_book_catalog_close: android.view.View get() = findViewById(R.id.frag_book_catalog_close)
val View.frag_book_catalog_close: android.view.View get() = findViewById(R.id.frag_book_catalog_close)
/**
 * frag_book_catalog_order is cast to ImageView, so any view of another class with this id fails
 * with ClassCastException at the read.
 */
val Activity.frag_book_catalog_order: android.widget.ImageView get() = findViewById(R.id.frag_book_catalog_order)
val Fragment.frag_book_catalog_order: android.widget.ImageView get() = requireView().findViewById(R.id.frag_book_catalog_order)
val Dialog.frag_book_catalog_order: android.widget.ImageView get() = findViewById(R.id.frag_book_catalog_order)
val View.frag_book_catalog_order: android.widget.ImageView get() = findViewById(R.id.frag_book_catalog_order)
/**
 * frag_book_catalog_recycler is declared as a ListView, so callers work with ListView adapters and
 * methods, and a view of another class under this id makes the cast fail.
 */
val Activity.frag_book_catalog_recycler: android.widget.ListView get() = findViewById(R.id.frag_book_catalog_recycler)
val Fragment.frag_book_catalog_recycler: android.widget.ListView get() = requireView().findViewById(R.id.frag_book_catalog_recycler)
val Dialog.frag_book_catalog_recycler: android.widget.ListView get() = findViewById(R.id.frag_book_catalog_recycler)
val View.frag_book_catalog_recycler: android.widget.ListView get() = findViewById(R.id.frag_book_catalog_recycler)
/**
 * tv_order and frag_book_catalog_order are separate ids, and each is looked up on its own.
 */
val Activity.tv_order: android.widget.TextView get() = findViewById(R.id.tv_order)
val Fragment.tv_order: android.widget.TextView get() = requireView().findViewById(R.id.tv_order)
val Dialog.tv_order: android.widget.TextView get() = findViewById(R.id.tv_order)
val View.tv_order: android.widget.TextView get() = findViewById(R.id.tv_order)
/**
 * view_shadow is typed as plain View, which is enough for visibility or alpha changes without a
 * cast.
 */
val Activity.view_shadow: android.view.View get() = findViewById(R.id.view_shadow)
val Fragment.view_shadow: android.view.View get() = requireView().findViewById(R.id.view_shadow)
val Dialog.view_shadow: android.view.View get() = findViewById(R.id.view_shadow)
val View.view_shadow: android.view.View get() = findViewById(R.id.view_shadow)
