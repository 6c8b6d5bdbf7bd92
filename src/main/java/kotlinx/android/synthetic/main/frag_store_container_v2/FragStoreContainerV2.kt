// Accessors for the views of layout frag_store_container_v2, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_store_container_v2

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Looks up the eight views of frag_store_container_v2 by resource id, offering each as an
 * extension property on Activity, Fragment, Dialog and View. A read runs findViewById on the
 * receiver and casts the match to the declared type, from plain View up to ViewPager2 and the
 * MagicIndicator tab bar; nothing is cached. Several ids here, namely error_layout, iv_search,
 * root_view, tab_layout and view_top_bg, share names with getters in other packages of this set
 * and so read the same R.id constants.
 */
val Activity.error_layout: android.view.View get() = findViewById(R.id.error_layout)
/**
 * requireView() makes this throw IllegalStateException when the fragment's view does not exist.
 */
val Fragment.error_layout: android.view.View get() = requireView().findViewById(R.id.error_layout)
val Dialog.error_layout: android.view.View get() = findViewById(R.id.error_layout)
/**
 * Typed View here, so the cast succeeds whatever class the error_layout view is, unlike the
 * FrameLayout getter in frag_category_layout.
 */
val View.error_layout: android.view.View get() = findViewById(R.id.error_layout)
/**
 * group_header is exposed only as View.
 */
val Activity.group_header: android.view.View get() = findViewById(R.id.group_header)
val Fragment.group_header: android.view.View get() = requireView().findViewById(R.id.group_header)
val Dialog.group_header: android.view.View get() = findViewById(R.id.group_header)
val View.group_header: android.view.View get() = findViewById(R.id.group_header)
/**
 * iv_search matches the id of the same name used by the category and rank containers, since all
 * read one R.id constant.
 */
val Activity.iv_search: android.view.View get() = findViewById(R.id.iv_search)
val Fragment.iv_search: android.view.View get() = requireView().findViewById(R.id.iv_search)
val Dialog.iv_search: android.view.View get() = findViewById(R.id.iv_search)
val View.iv_search: android.view.View get() = findViewById(R.id.iv_search)
/**
 * The LinearLayout cast is checked on read; a layout that changes ll_tab to another class makes
 * this throw ClassCastException.
 */
val Activity.ll_tab: android.widget.LinearLayout get() = findViewById(R.id.ll_tab)
val Fragment.ll_tab: android.widget.LinearLayout get() = requireView().findViewById(R.id.ll_tab)
val Dialog.ll_tab: android.widget.LinearLayout get() = findViewById(R.id.ll_tab)
val View.ll_tab: android.widget.LinearLayout get() = findViewById(R.id.ll_tab)
/**
 * root_view carries the same RelativeLayout type as in frag_category_container_layout.
 */
val Activity.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val Fragment.root_view: android.widget.RelativeLayout get() = requireView().findViewById(R.id.root_view)
val Dialog.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val View.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
/**
 * tab_layout is the same id as the MagicIndicator getter in frag_category_container_layout; the
 * search finds whichever view with this id is in the receiver's tree.
 */
val Activity.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.tab_layout)
val Fragment.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = requireView().findViewById(R.id.tab_layout)
val Dialog.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.tab_layout)
val View.tab_layout: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.tab_layout)
/**
 * This layout uses ViewPager2, while the category and rank containers use androidx ViewPager under
 * other ids, so code moved between them must change type as well as name.
 */
val Activity.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewPager2)
val Fragment.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = requireView().findViewById(R.id.viewPager2)
val Dialog.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewPager2)
val View.viewPager2: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.viewPager2)
/**
 * view_top_bg is also declared in the rank classification container package with the same
 * ConstraintLayout type.
 */
val Activity.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.view_top_bg)
val Fragment.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = requireView().findViewById(R.id.view_top_bg)
val Dialog.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.view_top_bg)
val View.view_top_bg: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.view_top_bg)
