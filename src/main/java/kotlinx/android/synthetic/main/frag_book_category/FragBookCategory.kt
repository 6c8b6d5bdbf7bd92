// Accessors for the views of layout frag_book_category, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_book_category

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * errorContainer is cast to FrameLayout, so callers can add views to it directly; a null result
 * from findViewById throws at the read because the type is non-null.
 */
val Activity.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
val Fragment.errorContainer: android.widget.FrameLayout get() = requireView().findViewById(R.id.errorContainer)
val Dialog.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
val View.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
/**
 * On a Dialog receiver, lookups return nothing until the dialog has been created, so reading
 * ivBack earlier throws.
 */
val Activity.ivBack: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivBack)
val Fragment.ivBack: androidx.appcompat.widget.AppCompatImageView get() = requireView().findViewById(R.id.ivBack)
val Dialog.ivBack: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivBack)
val View.ivBack: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.ivBack)
/**
 * rvBook and rvCategory are two distinct RecyclerViews; each getter returns whichever one carries
 * its own id, and each read searches anew.
 */
val Activity.rvBook: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvBook)
val Fragment.rvBook: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rvBook)
val Dialog.rvBook: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvBook)
val View.rvBook: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvBook)
val Activity.rvCategory: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvCategory)
val Fragment.rvCategory: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rvCategory)
val Dialog.rvCategory: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvCategory)
val View.rvCategory: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rvCategory)
/**
 * tvTitle shares its name and id with accessors in other packages of this module; the import picks
 * which one is used, and all of them search for the same id.
 */
val Activity.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val Fragment.tvTitle: android.widget.TextView get() = requireView().findViewById(R.id.tvTitle)
val Dialog.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
val View.tvTitle: android.widget.TextView get() = findViewById(R.id.tvTitle)
