// Accessors for the views of layout frag_category_layout, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_category_layout

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Reaches the eight views of the frag_category_layout layout by resource id through extension
 * properties on Activity, Dialog, Fragment and View, four per id, all reading the same R.id
 * constant. Each read performs a new findViewById search and returns the match cast to the
 * declared type, so two reads give the same object only while the hierarchy is unchanged. A host
 * must have this layout set or inflated before any getter is read.
 */
val Activity.book_finished: android.widget.TextView get() = findViewById(R.id.book_finished)
/**
 * Throws IllegalStateException from requireView() when the fragment's view is not yet created or
 * already destroyed, rather than returning null.
 */
val Fragment.book_finished: android.widget.TextView get() = requireView().findViewById(R.id.book_finished)
val Dialog.book_finished: android.widget.TextView get() = findViewById(R.id.book_finished)
/**
 * Searches only the receiver and its children, so calling it on a view outside this layout's tree
 * finds nothing.
 */
val View.book_finished: android.widget.TextView get() = findViewById(R.id.book_finished)
val Activity.book_words: android.widget.TextView get() = findViewById(R.id.book_words)
val Fragment.book_words: android.widget.TextView get() = requireView().findViewById(R.id.book_words)
val Dialog.book_words: android.widget.TextView get() = findViewById(R.id.book_words)
val View.book_words: android.widget.TextView get() = findViewById(R.id.book_words)
/**
 * The cast to the module's own CategoryHeaderView is checked at this read, so a layout that places
 * another view class under category_header throws ClassCastException here.
 */
val Activity.category_header: com.daltedex.literaturemodule.book.category.CategoryHeaderView get() = findViewById(R.id.category_header)
val Fragment.category_header: com.daltedex.literaturemodule.book.category.CategoryHeaderView get() = requireView().findViewById(R.id.category_header)
val Dialog.category_header: com.daltedex.literaturemodule.book.category.CategoryHeaderView get() = findViewById(R.id.category_header)
val View.category_header: com.daltedex.literaturemodule.book.category.CategoryHeaderView get() = findViewById(R.id.category_header)
/**
 * error_layout is typed FrameLayout here, while the frag_store_container_v2 accessors type the
 * same id as a plain View, so what a caller gets back depends on which package it imports.
 */
val Activity.error_layout: android.widget.FrameLayout get() = findViewById(R.id.error_layout)
val Fragment.error_layout: android.widget.FrameLayout get() = requireView().findViewById(R.id.error_layout)
val Dialog.error_layout: android.widget.FrameLayout get() = findViewById(R.id.error_layout)
val View.error_layout: android.widget.FrameLayout get() = findViewById(R.id.error_layout)
/**
 * ll_select is exposed only as View, so any layout-specific calls need an explicit cast by the
 * caller.
 */
val Activity.ll_select: android.view.View get() = findViewById(R.id.ll_select)
val Fragment.ll_select: android.view.View get() = requireView().findViewById(R.id.ll_select)
val Dialog.ll_select: android.view.View get() = findViewById(R.id.ll_select)
val View.ll_select: android.view.View get() = findViewById(R.id.ll_select)
/**
 * The name recyclerview is also declared in fragment_store_tab_v2; both read one R.id constant, so
 * either getter matches the view with that id in whatever layout the host holds.
 */
val Activity.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
val Fragment.recyclerview: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.recyclerview)
val Dialog.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
val View.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
val Activity.sort_title: android.widget.TextView get() = findViewById(R.id.sort_title)
val Fragment.sort_title: android.widget.TextView get() = requireView().findViewById(R.id.sort_title)
val Dialog.sort_title: android.widget.TextView get() = findViewById(R.id.sort_title)
val View.sort_title: android.widget.TextView get() = findViewById(R.id.sort_title)
/**
 * If the id is absent, findViewById returns null, and the non-null declared TextView type makes
 * that fail at this read instead of handing a null on.
 */
val Activity.category: android.widget.TextView get() = findViewById(R.id.category)
val Fragment.category: android.widget.TextView get() = requireView().findViewById(R.id.category)
val Dialog.category: android.widget.TextView get() = findViewById(R.id.category)
val View.category: android.widget.TextView get() = findViewById(R.id.category)
