// Accessors for the views of layout act_store_secondary, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_store_secondary

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Same id and type as act_store_secondary_tl in act_store_rank_v2. The import decides which
 * package's accessor a file uses, and the lookup is the same.
 */
val Activity.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
val Fragment.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = requireView().findViewById(R.id.act_store_secondary_tl)
val Dialog.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
val View.act_store_secondary_tl: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.act_store_secondary_tl)
/**
 * act_store_secondary_vp and viewPager in act_store_rank_v2 are both ViewPager but separate ids,
 * so neither accessor finds the other's pager.
 */
val Activity.act_store_secondary_vp: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.act_store_secondary_vp)
val Fragment.act_store_secondary_vp: androidx.viewpager.widget.ViewPager get() = requireView().findViewById(R.id.act_store_secondary_vp)
val Dialog.act_store_secondary_vp: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.act_store_secondary_vp)
val View.act_store_secondary_vp: androidx.viewpager.widget.ViewPager get() = findViewById(R.id.act_store_secondary_vp)
/**
 * frag_container is only View-typed, so calls beyond View need a cast.
 */
val Activity.frag_container: android.view.View get() = findViewById(R.id.frag_container)
/**
 * A fragment read succeeds only between onCreateView and onDestroyView, because requireView()
 * throws outside that span.
 */
val Fragment.frag_container: android.view.View get() = requireView().findViewById(R.id.frag_container)
val Dialog.frag_container: android.view.View get() = findViewById(R.id.frag_container)
val View.frag_container: android.view.View get() = findViewById(R.id.frag_container)
/**
 * The view with id title_bar_title_left_iv must be an ImageView or a subclass, otherwise the read
 * throws ClassCastException.
 */
val Activity.title_bar_title_left_iv: android.widget.ImageView get() = findViewById(R.id.title_bar_title_left_iv)
val Fragment.title_bar_title_left_iv: android.widget.ImageView get() = requireView().findViewById(R.id.title_bar_title_left_iv)
/**
 * Dialog form: the search runs over the dialog's window, so the view is found only when this
 * layout is the dialog's content.
 */
val Dialog.title_bar_title_left_iv: android.widget.ImageView get() = findViewById(R.id.title_bar_title_left_iv)
val View.title_bar_title_left_iv: android.widget.ImageView get() = findViewById(R.id.title_bar_title_left_iv)
