// Accessors for the views of layout dialog_welfare_tips, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.dialog_welfare_tips

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.clTipContainer: android.widget.FrameLayout get() = findViewById(R.id.clTipContainer)
val Fragment.clTipContainer: android.widget.FrameLayout get() = requireView().findViewById(R.id.clTipContainer)
val Dialog.clTipContainer: android.widget.FrameLayout get() = findViewById(R.id.clTipContainer)
val View.clTipContainer: android.widget.FrameLayout get() = findViewById(R.id.clTipContainer)
val Activity.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val Fragment.ivClose: androidx.appcompat.widget.AppCompatImageView get() = requireView().findViewById(R.id.ivClose)
val Dialog.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val View.ivClose: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivClose)
val Activity.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val Fragment.tvTitle: android.widget.TextView get() = requireView().findViewById(R.id.tvTitle)
val Dialog.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val View.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
