// Accessors for the views of layout layout_title_container_framelayout_v2, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_title_container_framelayout_v2

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * layout_container_framelayout is typed FrameLayout in this package but plain View in the other
 * container packages, so which one is imported decides what callers can call without a cast.
 */
val Activity.layout_container_framelayout: android.widget.FrameLayout get() = findViewById(R.id.layout_container_framelayout)
val Fragment.layout_container_framelayout: android.widget.FrameLayout get() = requireView().findViewById(R.id.layout_container_framelayout)
val Dialog.layout_container_framelayout: android.widget.FrameLayout get() = findViewById(R.id.layout_container_framelayout)
val View.layout_container_framelayout: android.widget.FrameLayout get() = findViewById(R.id.layout_container_framelayout)
/**
 * Only View is promised for magicIndicator, so indicator-specific calls need a cast.
 */
val Activity.magicIndicator: android.view.View get() = findViewById(R.id.magicIndicator)
val Fragment.magicIndicator: android.view.View get() = requireView().findViewById(R.id.magicIndicator)
val Dialog.magicIndicator: android.view.View get() = findViewById(R.id.magicIndicator)
val View.magicIndicator: android.view.View get() = findViewById(R.id.magicIndicator)
/**
 * This is the androidx.viewpager ViewPager, which takes a PagerAdapter, not the ViewPager2 used by
 * the banner layouts.
 */
val Activity.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
/**
 * The Fragment form throws IllegalStateException if read while the fragment has no view.
 */
val Fragment.viewPager: androidx.viewpager.widget.ViewPager get() = requireView().findViewById(R.id.viewPager)
val Dialog.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
val View.viewPager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewPager)
