// Accessors for the views of layout activity_audio_trailer, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_audio_trailer

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Each accessor runs findViewById on every read and keeps no reference, so code that touches
 * errorContainer again and again walks the view tree each time; keep the result in a local when it
 * is used in a loop or a bind path. The Activity form searches the window's content, so before
 * setContentView it finds nothing.
 */
val Activity.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
/**
 * requireView() throws IllegalStateException when the fragment has no view, that is before
 * onCreateView returns or after onDestroyView, so this accessor works only while the fragment's
 * view exists.
 */
val Fragment.errorContainer: android.widget.FrameLayout get() = requireView().findViewById(R.id.errorContainer)
val Dialog.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
/**
 * The View form searches only the receiver and its descendants, so when it is called on a row or a
 * child container it will not find views that sit elsewhere on the screen.
 */
val View.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
/**
 * The declared type fixes the generic type of findViewById; if the view under rv_trailers is of
 * some other class, the cast fails with ClassCastException at this read.
 */
val Activity.rv_trailers: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_trailers)
val Fragment.rv_trailers: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rv_trailers)
val Dialog.rv_trailers: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_trailers)
val View.rv_trailers: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_trailers)
val Activity.scrollView: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scrollView)
val Fragment.scrollView: androidx.core.widget.NestedScrollView get() = requireView().findViewById(R.id.scrollView)
val Dialog.scrollView: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scrollView)
val View.scrollView: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scrollView)
val Activity.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smartTitleBar)
val Fragment.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = requireView().findViewById(R.id.smartTitleBar)
val Dialog.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smartTitleBar)
val View.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smartTitleBar)
val Activity.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val Fragment.stbBack: android.view.View get() = requireView().findViewById(R.id.stbBack)
val Dialog.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val View.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val Activity.tv_feedback: com.daltedex.library.view.textview.ManropeBoldTextView get() = findViewById(R.id.tv_feedback)
val Fragment.tv_feedback: com.daltedex.library.view.textview.ManropeBoldTextView get() = requireView().findViewById(R.id.tv_feedback)
val Dialog.tv_feedback: com.daltedex.library.view.textview.ManropeBoldTextView get() = findViewById(R.id.tv_feedback)
val View.tv_feedback: com.daltedex.library.view.textview.ManropeBoldTextView get() = findViewById(R.id.tv_feedback)
