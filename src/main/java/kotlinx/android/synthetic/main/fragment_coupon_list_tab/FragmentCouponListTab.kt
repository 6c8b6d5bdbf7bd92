// Accessors for the views of layout fragment_coupon_list_tab, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.fragment_coupon_list_tab

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Provides getters for the five views of fragment_coupon_list_tab by resource id, each on
 * Activity, Fragment, Dialog and View receivers. Each read is an uncached findViewById cast to the
 * declared type. The Fragment forms require the fragment's view to exist.
 */
val Activity.empty_view: android.view.View get() = findViewById(R.id.empty_view)
/**
 * Throws IllegalStateException via requireView() if read outside the fragment's view lifecycle.
 */
val Fragment.empty_view: android.view.View get() = requireView().findViewById(R.id.empty_view)
val Dialog.empty_view: android.view.View get() = findViewById(R.id.empty_view)
val View.empty_view: android.view.View get() = findViewById(R.id.empty_view)
/**
 * error_view is also named in fragment_store_tab_v2, and both read the same R.id constant.
 */
val Activity.error_view: android.view.View get() = findViewById(R.id.error_view)
val Fragment.error_view: android.view.View get() = requireView().findViewById(R.id.error_view)
val Dialog.error_view: android.view.View get() = findViewById(R.id.error_view)
val View.error_view: android.view.View get() = findViewById(R.id.error_view)
/**
 * fl_shadow is exposed as View only.
 */
val Activity.fl_shadow: android.view.View get() = findViewById(R.id.fl_shadow)
val Fragment.fl_shadow: android.view.View get() = requireView().findViewById(R.id.fl_shadow)
val Dialog.fl_shadow: android.view.View get() = findViewById(R.id.fl_shadow)
val View.fl_shadow: android.view.View get() = findViewById(R.id.fl_shadow)
val Activity.rv_coupons: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_coupons)
val Fragment.rv_coupons: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rv_coupons)
val Dialog.rv_coupons: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_coupons)
val View.rv_coupons: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_coupons)
/**
 * ManropeBoldTextView is the declared type; another class under tv_confirm makes the read throw
 * ClassCastException.
 */
val Activity.tv_confirm: com.daltedex.library.view.textview.ManropeBoldTextView get() = findViewById(R.id.tv_confirm)
val Fragment.tv_confirm: com.daltedex.library.view.textview.ManropeBoldTextView get() = requireView().findViewById(R.id.tv_confirm)
val Dialog.tv_confirm: com.daltedex.library.view.textview.ManropeBoldTextView get() = findViewById(R.id.tv_confirm)
val View.tv_confirm: com.daltedex.library.view.textview.ManropeBoldTextView get() = findViewById(R.id.tv_confirm)
