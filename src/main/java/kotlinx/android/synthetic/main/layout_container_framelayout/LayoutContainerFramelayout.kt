// Accessors for the views of layout layout_container_framelayout, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_container_framelayout

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
val Activity.layout_container_framelayout: android.view.View get() = findViewById(R.id.layout_container_framelayout)
val Fragment.layout_container_framelayout: android.view.View get() = requireView().findViewById(R.id.layout_container_framelayout)
val Dialog.layout_container_framelayout: android.view.View get() = findViewById(R.id.layout_container_framelayout)
val View.layout_container_framelayout: android.view.View get() = findViewById(R.id.layout_container_framelayout)
val Activity.rg_rank: android.widget.FrameLayout get() = findViewById(R.id.rg_rank)
val Fragment.rg_rank: android.widget.FrameLayout get() = requireView().findViewById(R.id.rg_rank)
val Dialog.rg_rank: android.widget.FrameLayout get() = findViewById(R.id.rg_rank)
val View.rg_rank: android.widget.FrameLayout get() = findViewById(R.id.rg_rank)
