// Accessors for the views of layout dialog_welfare_retention, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.dialog_welfare_retention

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.tvContinue: android.widget.TextView get() = findViewById(R.id.tvContinue)
val Fragment.tvContinue: android.widget.TextView get() = requireView().findViewById(R.id.tvContinue)
val Dialog.tvContinue: android.widget.TextView get() = findViewById(R.id.tvContinue)
val View.tvContinue: android.widget.TextView get() = findViewById(R.id.tvContinue)
val Activity.tvQuit: android.view.View get() = findViewById(R.id.tvQuit)
val Fragment.tvQuit: android.view.View get() = requireView().findViewById(R.id.tvQuit)
val Dialog.tvQuit: android.view.View get() = findViewById(R.id.tvQuit)
val View.tvQuit: android.view.View get() = findViewById(R.id.tvQuit)
val Activity.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val Fragment.tvTitle: android.widget.TextView get() = requireView().findViewById(R.id.tvTitle)
val Dialog.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val View.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
