// Accessors for the views of layout dialog_reading_bounty_reward, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.dialog_reading_bounty_reward

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * These accessors repeat names used in the dialog_reading_bounty package, and both sets resolve to
 * the same R.id values, so either set finds the same views and only the import decides which set
 * applies.
 */
val Activity.couponContainer: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.couponContainer)
val Fragment.couponContainer: androidx.constraintlayout.widget.ConstraintLayout get() = requireView().findViewById(R.id.couponContainer)
/**
 * For a Dialog receiver, findViewById finds nothing until the dialog has been created, for example
 * by show() or create(), so reading these before then throws because the property type is
 * non-null.
 */
val Dialog.couponContainer: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.couponContainer)
val View.couponContainer: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.couponContainer)
val Activity.couponLight: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.couponLight)
val Fragment.couponLight: androidx.appcompat.widget.AppCompatImageView get() = requireView().findViewById(R.id.couponLight)
val Dialog.couponLight: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.couponLight)
val View.couponLight: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.couponLight)
val Activity.couponReward: android.widget.TextView get() = findViewById(R.id.couponReward)
val Fragment.couponReward: android.widget.TextView get() = requireView().findViewById(R.id.couponReward)
val Dialog.couponReward: android.widget.TextView get() = findViewById(R.id.couponReward)
val View.couponReward: android.widget.TextView get() = findViewById(R.id.couponReward)
val Activity.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val Fragment.ivClose: androidx.appcompat.widget.AppCompatImageView get() = requireView().findViewById(R.id.ivClose)
val Dialog.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val View.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
/**
 * Here tvAction is typed as TextView, a wider type than in the dialog_reading_bounty package, so
 * the cast succeeds for any TextView subclass carrying this id.
 */
val Activity.tvAction: android.widget.TextView get() = findViewById(R.id.tvAction)
val Fragment.tvAction: android.widget.TextView get() = requireView().findViewById(R.id.tvAction)
val Dialog.tvAction: android.widget.TextView get() = findViewById(R.id.tvAction)
val View.tvAction: android.widget.TextView get() = findViewById(R.id.tvAction)
/**
 * tvActionDays is typed as plain View, so callers must cast it themselves before using TextView
 * methods such as setText.
 */
val Activity.tvActionDays: android.view.View get() = findViewById(R.id.tvActionDays)
val Fragment.tvActionDays: android.view.View get() = requireView().findViewById(R.id.tvActionDays)
val Dialog.tvActionDays: android.view.View get() = findViewById(R.id.tvActionDays)
val View.tvActionDays: android.view.View get() = findViewById(R.id.tvActionDays)
/**
 * A view with id tvGiveUp that is not a ManropeRegularTextView fails the cast with
 * ClassCastException when the property is read.
 */
val Activity.tvGiveUp: com.daltedex.library.view.textview.ManropeRegularTextView get() = findViewById(R.id.tvGiveUp)
val Fragment.tvGiveUp: com.daltedex.library.view.textview.ManropeRegularTextView get() = requireView().findViewById(R.id.tvGiveUp)
val Dialog.tvGiveUp: com.daltedex.library.view.textview.ManropeRegularTextView get() = findViewById(R.id.tvGiveUp)
val View.tvGiveUp: com.daltedex.library.view.textview.ManropeRegularTextView get() = findViewById(R.id.tvGiveUp)
/**
 * Each of these getters performs a fresh search, so a click listener or update path that touches
 * tvSubTitle and tvUpgrade repeatedly can keep the results in locals and avoid repeated tree
 * walks.
 */
val Activity.tvSubTitle: android.widget.TextView get() = findViewById(R.id.tvSubTitle)
val Fragment.tvSubTitle: android.widget.TextView get() = requireView().findViewById(R.id.tvSubTitle)
val Dialog.tvSubTitle: android.widget.TextView get() = findViewById(R.id.tvSubTitle)
val View.tvSubTitle: android.widget.TextView get() = findViewById(R.id.tvSubTitle)
val Activity.tvUpgrade: android.widget.TextView get() = findViewById(R.id.tvUpgrade)
val Fragment.tvUpgrade: android.widget.TextView get() = requireView().findViewById(R.id.tvUpgrade)
val Dialog.tvUpgrade: android.widget.TextView get() = findViewById(R.id.tvUpgrade)
val View.tvUpgrade: android.widget.TextView get() = findViewById(R.id.tvUpgrade)
/**
 * coinReward is looked up by the same shared id as in the dialog_reading_bounty package; if the
 * view is absent from the inflated layout, the non-null return type makes the read throw rather
 * than yield null.
 */
val Activity.coinReward: android.widget.TextView get() = findViewById(R.id.coinReward)
val Fragment.coinReward: android.widget.TextView get() = requireView().findViewById(R.id.coinReward)
val Dialog.coinReward: android.widget.TextView get() = findViewById(R.id.coinReward)
val View.coinReward: android.widget.TextView get() = findViewById(R.id.coinReward)
