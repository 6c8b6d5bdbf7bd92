// Accessors for the views of layout act_login, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.act_login

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * agreeTip is typed only as View, so visibility and click calls need no cast but widget-specific
 * ones do.
 */
val Activity.agreeTip: android.view.View get() = findViewById(R.id.agreeTip)
val Fragment.agreeTip: android.view.View get() = requireView().findViewById(R.id.agreeTip)
val Dialog.agreeTip: android.view.View get() = findViewById(R.id.agreeTip)
val View.agreeTip: android.view.View get() = findViewById(R.id.agreeTip)
/**
 * The view with id ivClose must be an AppCompatImageView or a subclass of it, or the read throws
 * ClassCastException.
 */
val Activity.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val Fragment.ivClose: androidx.appcompat.widget.AppCompatImageView get() = requireView().findViewById(R.id.ivClose)
val Dialog.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val View.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
/**
 * Only an Activity receiver is declared for loginAgree, unlike every other id here. Code in a
 * fragment, dialog or view has to call findViewById itself or go through an Activity.
 */
val Activity.loginAgree: com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView get() = findViewById(R.id.loginAgree)
/**
 * The checked state lives in the CheckBox, not in this getter. Each read of loginCheck.isChecked
 * sees the current value after a fresh tree walk.
 */
val Activity.loginCheck: android.widget.CheckBox get() = findViewById(R.id.loginCheck)
val Fragment.loginCheck: android.widget.CheckBox get() = requireView().findViewById(R.id.loginCheck)
val Dialog.loginCheck: android.widget.CheckBox get() = findViewById(R.id.loginCheck)
val View.loginCheck: android.widget.CheckBox get() = findViewById(R.id.loginCheck)
val Activity.loginFacebook: android.view.View get() = findViewById(R.id.loginFacebook)
val Fragment.loginFacebook: android.view.View get() = requireView().findViewById(R.id.loginFacebook)
/**
 * Dialog form: it searches the dialog's window, so it finds loginFacebook only when this layout is
 * the dialog's content.
 */
val Dialog.loginFacebook: android.view.View get() = findViewById(R.id.loginFacebook)
val View.loginFacebook: android.view.View get() = findViewById(R.id.loginFacebook)
val Activity.loginGoogle: android.view.View get() = findViewById(R.id.loginGoogle)
val Fragment.loginGoogle: android.view.View get() = requireView().findViewById(R.id.loginGoogle)
val Dialog.loginGoogle: android.view.View get() = findViewById(R.id.loginGoogle)
val View.loginGoogle: android.view.View get() = findViewById(R.id.loginGoogle)
