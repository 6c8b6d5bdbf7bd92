// Accessors for the views of layout dialog_book_coin_coupon, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.dialog_book_coin_coupon

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Each read of this property runs a fresh findViewById on the receiver and caches nothing, so code
 * that touches the view in a loop or bind path repeats the lookup every time and can hold the
 * result in a local instead.
 */
val Activity.iv_close: android.view.View get() = findViewById(R.id.iv_close)
/**
 * The Fragment form goes through requireView(), so reading it before the fragment's view is
 * created or after it is destroyed throws IllegalStateException instead of returning null.
 */
val Fragment.iv_close: android.view.View get() = requireView().findViewById(R.id.iv_close)
val Dialog.iv_close: android.view.View get() = findViewById(R.id.iv_close)
val View.iv_close: android.view.View get() = findViewById(R.id.iv_close)
val Activity.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewPager2)
val Fragment.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = requireView().findViewById(R.id.viewPager2)
val Dialog.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewPager2)
val View.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewPager2)
val Activity.view_indicator: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.view_indicator)
val Fragment.view_indicator: net.lucode.hackware.magicindicator.MagicIndicator get() = requireView().findViewById(R.id.view_indicator)
val Dialog.view_indicator: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.view_indicator)
val View.view_indicator: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.view_indicator)
/**
 * viewpager2 and viewPager2 above are separate ids that differ only in letter case; each accessor
 * looks up only its own id, so swapping them reaches a different view or none.
 */
val Activity.viewpager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewpager2)
val Fragment.viewpager2: androidx.viewpager2.widget.ViewPager2 get() = requireView().findViewById(R.id.viewpager2)
val Dialog.viewpager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewpager2)
val View.viewpager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewpager2)
