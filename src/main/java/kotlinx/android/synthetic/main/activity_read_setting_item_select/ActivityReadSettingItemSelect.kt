// Accessors for the views of layout activity_read_setting_item_select, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_read_setting_item_select

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * root_view is declared as RelativeLayout, so its RelativeLayout members are usable without a
 * cast; changing the root element's type in the layout makes this read throw ClassCastException.
 */
val Activity.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val Fragment.root_view: android.widget.RelativeLayout get() = requireView().findViewById(R.id.root_view)
val Dialog.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val View.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
/**
 * From a Dialog, the lookup goes through its window, so this works only once the dialog's content
 * view has been set.
 */
val Activity.rv_option: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_option)
val Fragment.rv_option: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rv_option)
val Dialog.rv_option: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_option)
val View.rv_option: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_option)
/**
 * titlebarWhite shares the TitleBar type with title_bar in the debug layout but not its id, so
 * each accessor finds only its own layout's bar.
 */
val Activity.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
val Fragment.titlebarWhite: com.daltedex.library.view.TitleBar get() = requireView().findViewById(R.id.titlebarWhite)
val Dialog.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
val View.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
