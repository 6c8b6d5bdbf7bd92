// Accessors for the views of layout view_checkin_period, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_checkin_period

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Each id again has Activity, Fragment and Dialog forms that search from the window content, and a
 * View form that searches only below the receiver.
 */
val Activity.ll_vip_tips: android.widget.LinearLayout get() = findViewById(R.id.ll_vip_tips)
/**
 * requireView() makes this read throw IllegalStateException before onCreateView returns or after
 * the view is destroyed.
 */
val Fragment.ll_vip_tips: android.widget.LinearLayout get() = requireView().findViewById(R.id.ll_vip_tips)
val Dialog.ll_vip_tips: android.widget.LinearLayout get() = findViewById(R.id.ll_vip_tips)
val View.ll_vip_tips: android.widget.LinearLayout get() = findViewById(R.id.ll_vip_tips)
/**
 * The check-in list shows nothing until a LayoutManager and an adapter are attached.
 */
val Activity.rv_check_in_list: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_check_in_list)
val Fragment.rv_check_in_list: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rv_check_in_list)
val Dialog.rv_check_in_list: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_check_in_list)
val View.rv_check_in_list: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_check_in_list)
/**
 * The lookup is repeated on every read.
 */
val Activity.tv_vip_tips: android.widget.TextView get() = findViewById(R.id.tv_vip_tips)
val Fragment.tv_vip_tips: android.widget.TextView get() = requireView().findViewById(R.id.tv_vip_tips)
val Dialog.tv_vip_tips: android.widget.TextView get() = findViewById(R.id.tv_vip_tips)
val View.tv_vip_tips: android.widget.TextView get() = findViewById(R.id.tv_vip_tips)
