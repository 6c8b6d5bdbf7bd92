// Accessors for the views of layout act_language_choose, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_language_choose

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Each of these properties is a getter with no stored value. Every read calls findViewById again
 * and walks the view tree, so code that touches one view many times can hold it in a local. The
 * lookup uses only the id, so it finds a view with that id in whatever hierarchy it is read on,
 * whichever layout was inflated.
 */
val Activity.choose_0: android.widget.ImageView get() = findViewById(R.id.choose_0)
/**
 * requireView() throws IllegalStateException while the fragment has no view, which is before
 * onCreateView returns or after onDestroyView, so this form works only in between.
 */
val Fragment.choose_0: android.widget.ImageView get() = requireView().findViewById(R.id.choose_0)
val Dialog.choose_0: android.widget.ImageView get() = findViewById(R.id.choose_0)
val View.choose_0: android.widget.ImageView get() = findViewById(R.id.choose_0)
/**
 * The declared type is the cast target. If the view with this id is of another class, the read
 * throws ClassCastException. If no view has the id, the non-null type makes the read throw
 * NullPointerException rather than return null.
 */
val Activity.choose_1: android.widget.ImageView get() = findViewById(R.id.choose_1)
val Fragment.choose_1: android.widget.ImageView get() = requireView().findViewById(R.id.choose_1)
val Dialog.choose_1: android.widget.ImageView get() = findViewById(R.id.choose_1)
val View.choose_1: android.widget.ImageView get() = findViewById(R.id.choose_1)
val Activity.choose_2: android.widget.ImageView get() = findViewById(R.id.choose_2)
val Fragment.choose_2: android.widget.ImageView get() = requireView().findViewById(R.id.choose_2)
val Dialog.choose_2: android.widget.ImageView get() = findViewById(R.id.choose_2)
val View.choose_2: android.widget.ImageView get() = findViewById(R.id.choose_2)
val Activity.choose_3: android.widget.ImageView get() = findViewById(R.id.choose_3)
val Fragment.choose_3: android.widget.ImageView get() = requireView().findViewById(R.id.choose_3)
val Dialog.choose_3: android.widget.ImageView get() = findViewById(R.id.choose_3)
val View.choose_3: android.widget.ImageView get() = findViewById(R.id.choose_3)
/**
 * iv_back is declared with the same id and type in the act_store_new_arrivals package. The import
 * decides which one a file uses, and both do the same lookup.
 */
val Activity.iv_back: android.widget.ImageView get() = findViewById(R.id.iv_back)
val Fragment.iv_back: android.widget.ImageView get() = requireView().findViewById(R.id.iv_back)
val Dialog.iv_back: android.widget.ImageView get() = findViewById(R.id.iv_back)
val View.iv_back: android.widget.ImageView get() = findViewById(R.id.iv_back)
/**
 * language_0 to language_3 are typed only as View, so calls beyond View need a cast at the call
 * site.
 */
val Activity.language_0: android.view.View get() = findViewById(R.id.language_0)
val Fragment.language_0: android.view.View get() = requireView().findViewById(R.id.language_0)
val Dialog.language_0: android.view.View get() = findViewById(R.id.language_0)
val View.language_0: android.view.View get() = findViewById(R.id.language_0)
val Activity.language_1: android.view.View get() = findViewById(R.id.language_1)
val Fragment.language_1: android.view.View get() = requireView().findViewById(R.id.language_1)
val Dialog.language_1: android.view.View get() = findViewById(R.id.language_1)
val View.language_1: android.view.View get() = findViewById(R.id.language_1)
val Activity.language_2: android.view.View get() = findViewById(R.id.language_2)
val Fragment.language_2: android.view.View get() = requireView().findViewById(R.id.language_2)
val Dialog.language_2: android.view.View get() = findViewById(R.id.language_2)
val View.language_2: android.view.View get() = findViewById(R.id.language_2)
val Activity.language_3: android.view.View get() = findViewById(R.id.language_3)
val Fragment.language_3: android.view.View get() = requireView().findViewById(R.id.language_3)
val Dialog.language_3: android.view.View get() = findViewById(R.id.language_3)
val View.language_3: android.view.View get() = findViewById(R.id.language_3)
val Activity.tv_save: android.widget.TextView get() = findViewById(R.id.tv_save)
val Fragment.tv_save: android.widget.TextView get() = requireView().findViewById(R.id.tv_save)
val Dialog.tv_save: android.widget.TextView get() = findViewById(R.id.tv_save)
val View.tv_save: android.widget.TextView get() = findViewById(R.id.tv_save)
