// Accessors for the views of layout act_shelf_edit, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_shelf_edit

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * act_shelf_edit_all and act_shelf_edit_delete are TextViews. Text or enabled state set through
 * them stays on the views, since the getters keep nothing.
 */
val Activity.act_shelf_edit_all: android.widget.TextView get() = findViewById(R.id.act_shelf_edit_all)
val Fragment.act_shelf_edit_all: android.widget.TextView get() = requireView().findViewById(R.id.act_shelf_edit_all)
val Dialog.act_shelf_edit_all: android.widget.TextView get() = findViewById(R.id.act_shelf_edit_all)
val View.act_shelf_edit_all: android.widget.TextView get() = findViewById(R.id.act_shelf_edit_all)
val Activity.act_shelf_edit_delete: android.widget.TextView get() = findViewById(R.id.act_shelf_edit_delete)
val Fragment.act_shelf_edit_delete: android.widget.TextView get() = requireView().findViewById(R.id.act_shelf_edit_delete)
val Dialog.act_shelf_edit_delete: android.widget.TextView get() = findViewById(R.id.act_shelf_edit_delete)
val View.act_shelf_edit_delete: android.widget.TextView get() = findViewById(R.id.act_shelf_edit_delete)
/**
 * The adapter and layout manager live on the RecyclerView. Setting them through one read and
 * fetching them through a later read reaches the same objects while the view exists.
 */
val Activity.act_shelf_edit_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.act_shelf_edit_recycler)
/**
 * After onDestroyView this throws in requireView() instead of handing back the old RecyclerView.
 */
val Fragment.act_shelf_edit_recycler: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.act_shelf_edit_recycler)
val Dialog.act_shelf_edit_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.act_shelf_edit_recycler)
val View.act_shelf_edit_recycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.act_shelf_edit_recycler)
/**
 * titlebarWhite is also declared with the same id and type in the store newbook and secondary
 * category packages. The import picks which one a file uses, and every one does the same lookup.
 */
val Activity.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
val Fragment.titlebarWhite: com.daltedex.library.view.TitleBar get() = requireView().findViewById(R.id.titlebarWhite)
val Dialog.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
val View.titlebarWhite: com.daltedex.library.view.TitleBar get() = findViewById(R.id.titlebarWhite)
