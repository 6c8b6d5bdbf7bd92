// Accessors for the views of layout dialog_unlock_challenge, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.dialog_unlock_challenge

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * ivClose and tvTitle here share names with accessors in other packages of this module; only the
 * import decides which is called, and because all of them use the same R.id entry, all of them
 * find the same view.
 */
val Activity.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val Fragment.ivClose: androidx.appcompat.widget.AppCompatImageView get() = requireView().findViewById(R.id.ivClose)
val Dialog.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val View.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
/**
 * tvRules is cast to ManropeMediumTextView on each read, and a view of a different class under
 * this id throws ClassCastException.
 */
val Activity.tvRules: com.daltedex.library.view.textview.ManropeMediumTextView get() = findViewById(R.id.tvRules)
val Fragment.tvRules: com.daltedex.library.view.textview.ManropeMediumTextView get() = requireView().findViewById(R.id.tvRules)
val Dialog.tvRules: com.daltedex.library.view.textview.ManropeMediumTextView get() = findViewById(R.id.tvRules)
val View.tvRules: com.daltedex.library.view.textview.ManropeMediumTextView get() = findViewById(R.id.tvRules)
/**
 * tvSkuAction is declared only as View, unlike tvSpSkuAction, which is a TextView, so setting its
 * text needs an explicit cast.
 */
val Activity.tvSkuAction: android.view.View get() = findViewById(R.id.tvSkuAction)
val Fragment.tvSkuAction: android.view.View get() = requireView().findViewById(R.id.tvSkuAction)
val Dialog.tvSkuAction: android.view.View get() = findViewById(R.id.tvSkuAction)
val View.tvSkuAction: android.view.View get() = findViewById(R.id.tvSkuAction)
/**
 * The Sku and SpSku accessors are independent lookups with distinct ids, so updating one never
 * touches the other.
 */
val Activity.tvSkuReward: android.widget.TextView get() = findViewById(R.id.tvSkuReward)
val Fragment.tvSkuReward: android.widget.TextView get() = requireView().findViewById(R.id.tvSkuReward)
val Dialog.tvSkuReward: android.widget.TextView get() = findViewById(R.id.tvSkuReward)
val View.tvSkuReward: android.widget.TextView get() = findViewById(R.id.tvSkuReward)
val Activity.tvSpSkuAction: android.widget.TextView get() = findViewById(R.id.tvSpSkuAction)
val Fragment.tvSpSkuAction: android.widget.TextView get() = requireView().findViewById(R.id.tvSpSkuAction)
val Dialog.tvSpSkuAction: android.widget.TextView get() = findViewById(R.id.tvSpSkuAction)
val View.tvSpSkuAction: android.widget.TextView get() = findViewById(R.id.tvSpSkuAction)
/**
 * If the receiver's hierarchy lacks tvSpSkuInstantly, findViewById gives null and the non-null
 * property type turns that into an exception at the read.
 */
val Activity.tvSpSkuInstantly: android.widget.TextView get() = findViewById(R.id.tvSpSkuInstantly)
val Fragment.tvSpSkuInstantly: android.widget.TextView get() = requireView().findViewById(R.id.tvSpSkuInstantly)
val Dialog.tvSpSkuInstantly: android.widget.TextView get() = findViewById(R.id.tvSpSkuInstantly)
val View.tvSpSkuInstantly: android.widget.TextView get() = findViewById(R.id.tvSpSkuInstantly)
val Activity.tvSpSkuReward: android.widget.TextView get() = findViewById(R.id.tvSpSkuReward)
val Fragment.tvSpSkuReward: android.widget.TextView get() = requireView().findViewById(R.id.tvSpSkuReward)
val Dialog.tvSpSkuReward: android.widget.TextView get() = findViewById(R.id.tvSpSkuReward)
val View.tvSpSkuReward: android.widget.TextView get() = findViewById(R.id.tvSpSkuReward)
/**
 * tvTitle works on any receiver whose tree holds a view with this id; on a View receiver the
 * search starts at that view and goes only downward.
 */
val Activity.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val Fragment.tvTitle: android.widget.TextView get() = requireView().findViewById(R.id.tvTitle)
val Dialog.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val View.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
