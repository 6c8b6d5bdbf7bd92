// Accessors for the views of layout new_top_view_layout, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.new_top_view_layout

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.viewpager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewpager)
val Fragment.viewpager: androidx.viewpager.widget.ViewPager get() = requireView().findViewById(R.id.viewpager)
val Dialog.viewpager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewpager)
val View.viewpager: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.viewpager)
