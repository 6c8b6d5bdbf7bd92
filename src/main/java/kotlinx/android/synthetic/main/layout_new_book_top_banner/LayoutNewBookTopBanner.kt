// Accessors for the views of layout layout_new_book_top_banner, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_new_book_top_banner

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.banner: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.banner)
val Fragment.banner: androidx.viewpager2.widget.ViewPager2 get() = requireView().findViewById(R.id.banner)
val Dialog.banner: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.banner)
val View.banner: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.banner)
val Activity.iv_shadow: android.widget.ImageView get() = findViewById(R.id.iv_shadow)
val Fragment.iv_shadow: android.widget.ImageView get() = requireView().findViewById(R.id.iv_shadow)
val Dialog.iv_shadow: android.widget.ImageView get() = findViewById(R.id.iv_shadow)
val View.iv_shadow: android.widget.ImageView get() = findViewById(R.id.iv_shadow)
