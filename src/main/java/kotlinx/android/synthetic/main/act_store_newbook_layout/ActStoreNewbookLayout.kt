// Accessors for the views of layout act_store_newbook_layout, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_store_newbook_layout

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * error_layout_category_second recurs with the same id and type in act_store_newbook_layout2 and
 * act_store_secondary_category_layout, so those accessors and this one are interchangeable.
 */
val Activity.error_layout_category_second: android.widget.FrameLayout get() = findViewById(R.id.error_layout_category_second)
val Fragment.error_layout_category_second: android.widget.FrameLayout get() = requireView().findViewById(R.id.error_layout_category_second)
val Dialog.error_layout_category_second: android.widget.FrameLayout get() = findViewById(R.id.error_layout_category_second)
val View.error_layout_category_second: android.widget.FrameLayout get() = findViewById(R.id.error_layout_category_second)
/**
 * The non-null return type means a read before setContentView, or under a layout without
 * recyclerview, throws NullPointerException instead of giving null.
 */
val Activity.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
val Fragment.recyclerview: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.recyclerview)
val Dialog.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
val View.recyclerview: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerview)
/**
 * TitleBar is the cast target, so a read of titlebarWhite whose view has another class throws
 * ClassCastException.
 */
val Activity.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
val Fragment.titlebarWhite: com.daltedex.library.view.TitleBar get() = requireView().findViewById(R.id.titlebarWhite)
/**
 * Dialog form: it searches the dialog's window, so it finds the title bar only once this layout is
 * the dialog's content.
 */
val Dialog.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
val View.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
