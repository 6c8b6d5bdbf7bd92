// Accessors for the views of layout act_store_rank_v2, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_store_rank_v2

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * act_store_secondary_tl is declared with the same id and type in act_store_secondary, so either
 * package's accessor finds the same indicator.
 */
val Activity.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
val Fragment.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = requireView().findViewById(R.id.act_store_secondary_tl)
val Dialog.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
val View.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
/**
 * backImage is only View-typed, so a click listener needs no cast.
 */
val Activity.backImage: android.view.View get() = findViewById(R.id.backImage)
val Fragment.backImage: android.view.View get() = requireView().findViewById(R.id.backImage)
val Dialog.backImage: android.view.View get() = findViewById(R.id.backImage)
val View.backImage: android.view.View get() = findViewById(R.id.backImage)
/**
 * The adapter and current page live in the ViewPager. Each read finds the view again and sees that
 * state as last set.
 */
val Activity.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
/**
 * The fragment form throws IllegalStateException from requireView() once the fragment's view is
 * gone.
 */
val Fragment.viewPager: androidx.viewpager.widget.ViewPager get() = requireView().findViewById(R.id.viewPager)
val Dialog.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
/**
 * View form: searches only the receiver and its descendants.
 */
val View.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
