// Accessors for the views of layout activity_read_finish, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_read_finish

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * This layout names its error holder errorView, not errorContainer, so code written for the other
 * screens' accessors does not carry over by name.
 */
val Activity.errorView: android.widget.FrameLayout get() = findViewById(R.id.errorView)
val Fragment.errorView: android.widget.FrameLayout get() = requireView().findViewById(R.id.errorView)
val Dialog.errorView: android.widget.FrameLayout get() = findViewById(R.id.errorView)
val View.errorView: android.widget.FrameLayout get() = findViewById(R.id.errorView)
/**
 * AppCompatImageView is declared, so setImageResource and tint calls work on the result without a
 * cast; a view of another class under ivBack throws ClassCastException on read.
 */
val Activity.ivBack: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivBack)
/**
 * Use this from the fragment only between onCreateView and onDestroyView; outside that span
 * requireView() throws.
 */
val Fragment.ivBack: androidx.appcompat.widget.AppCompatImageView get() = requireView().findViewById(R.id.ivBack)
val Dialog.ivBack: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivBack)
val View.ivBack: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivBack)
val Activity.recyclerView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerView)
val Fragment.recyclerView: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Dialog.recyclerView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerView)
val View.recyclerView: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recyclerView)
/**
 * Each read repeats the search, so keep the result in a local if it is set up with several calls
 * in a row.
 */
val Activity.tvStore: com.daltedex.library.view.textview.ManropeRegularTextView get() = findViewById(R.id.tvStore)
val Fragment.tvStore: com.daltedex.library.view.textview.ManropeRegularTextView get() = requireView().findViewById(R.id.tvStore)
val Dialog.tvStore: com.daltedex.library.view.textview.ManropeRegularTextView get() = findViewById(R.id.tvStore)
val View.tvStore: com.daltedex.library.view.textview.ManropeRegularTextView get() = findViewById(R.id.tvStore)
