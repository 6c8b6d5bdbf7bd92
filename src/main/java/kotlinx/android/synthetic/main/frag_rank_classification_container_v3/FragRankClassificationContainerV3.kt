// Accessors for the views of layout frag_rank_classification_container_v3, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_rank_classification_container_v3

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Exposes the five views of frag_rank_classification_container_v3 by resource id as extension
 * properties on the four host kinds Activity, Fragment, Dialog and View. Each getter is a one-line
 * findViewById with the result cast to the declared type and keeps no state between reads. The
 * Fragment variants go through requireView(), so they work only between onCreateView and
 * onDestroyView.
 */
val Activity.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
val Fragment.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = requireView().findViewById(R.id.act_store_secondary_tl)
val Dialog.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
val View.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
/**
 * backImage is typed View, which covers click listeners and visibility but needs a cast for
 * anything class-specific.
 */
val Activity.backImage: android.view.View get() = findViewById(R.id.backImage)
val Fragment.backImage: android.view.View get() = requireView().findViewById(R.id.backImage)
val Dialog.backImage: android.view.View get() = findViewById(R.id.backImage)
val View.backImage: android.view.View get() = findViewById(R.id.backImage)
/**
 * iv_search reads the same R.id constant as the accessors of that name in the category container
 * and store container packages, so it finds the view in whichever of those layouts the host has
 * inflated.
 */
val Activity.iv_search: android.view.View get() = findViewById(R.id.iv_search)
val Fragment.iv_search: android.view.View get() = requireView().findViewById(R.id.iv_search)
val Dialog.iv_search: android.view.View get() = findViewById(R.id.iv_search)
val View.iv_search: android.view.View get() = findViewById(R.id.iv_search)
/**
 * viewPager here is the camel-case id, a separate resource from view_pager in
 * frag_category_container_layout, so the two getters never find each other's view.
 */
val Activity.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
val Fragment.viewPager: androidx.viewpager.widget.ViewPager get() = requireView().findViewById(R.id.viewPager)
val Dialog.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
val View.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
/**
 * The ConstraintLayout type is checked only when the cast runs on read, not against the layout at
 * build time.
 */
val Activity.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.view_top_bg)
val Fragment.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = requireView().findViewById(R.id.view_top_bg)
val Dialog.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.view_top_bg)
val View.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.view_top_bg)
