// Accessors for the views of layout frag_category_container_layout, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_category_container_layout

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Looks up the five views of the frag_category_container_layout layout by resource id, each
 * offered as an extension property on Activity, Fragment, Dialog and View so the same name works
 * from any of these hosts. No getter caches anything: every read runs a fresh findViewById over
 * the host's hierarchy, so code that reads a view often should keep the result in a local. The
 * getters share no state and need no order of calls, only that the layout is set or inflated
 * first.
 */
val Activity.act_back: android.view.View get() = findViewById(R.id.act_back)
/**
 * requireView() throws IllegalStateException while the fragment has no view, that is before
 * onCreateView returns or after onDestroyView, so this may only be read inside the view lifecycle.
 */
val Fragment.act_back: android.view.View get() = requireView().findViewById(R.id.act_back)
val Dialog.act_back: android.view.View get() = findViewById(R.id.act_back)
/**
 * View.findViewById checks the receiver itself and then its descendants, so this works on the
 * inflated root or on any ancestor of act_back, but not on a sibling.
 */
val View.act_back: android.view.View get() = findViewById(R.id.act_back)
val Activity.iv_search: android.view.View get() = findViewById(R.id.iv_search)
val Fragment.iv_search: android.view.View get() = requireView().findViewById(R.id.iv_search)
val Dialog.iv_search: android.view.View get() = findViewById(R.id.iv_search)
val View.iv_search: android.view.View get() = findViewById(R.id.iv_search)
/**
 * The declared type is the cast target: if the view under root_view is not a RelativeLayout, the
 * read throws ClassCastException.
 */
val Activity.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val Fragment.root_view: android.widget.RelativeLayout get() = requireView().findViewById(R.id.root_view)
val Dialog.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val View.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val Activity.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.tab_layout)
val Fragment.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = requireView().findViewById(R.id.tab_layout)
val Dialog.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.tab_layout)
val View.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.tab_layout)
/**
 * view_pager is the androidx ViewPager, not ViewPager2, so the pager calls made on it must match
 * that class.
 */
val Activity.view_pager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.view_pager)
val Fragment.view_pager: androidx.viewpager.widget.ViewPager get() = requireView().findViewById(R.id.view_pager)
val Dialog.view_pager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.view_pager)
val View.view_pager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.view_pager)
