// Accessors for the views of layout activity_reader_preview, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_reader_preview

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * bookAdding, bookClose and bookReading are plain Views, so callers get only View members from
 * them, such as visibility and click listeners.
 */
val Activity.bookAdding: android.view.View get() = findViewById(R.id.bookAdding)
val Fragment.bookAdding: android.view.View get() = requireView().findViewById(R.id.bookAdding)
val Dialog.bookAdding: android.view.View get() = findViewById(R.id.bookAdding)
val View.bookAdding: android.view.View get() = findViewById(R.id.bookAdding)
val Activity.bookClose: android.view.View get() = findViewById(R.id.bookClose)
val Fragment.bookClose: android.view.View get() = requireView().findViewById(R.id.bookClose)
val Dialog.bookClose: android.view.View get() = findViewById(R.id.bookClose)
val View.bookClose: android.view.View get() = findViewById(R.id.bookClose)
/**
 * bookContainer is the only RecyclerView among these accessors; it is declared as RecyclerView, so
 * a view of another class under this id throws ClassCastException when read.
 */
val Activity.bookContainer: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.bookContainer)
val Fragment.bookContainer: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.bookContainer)
val Dialog.bookContainer: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.bookContainer)
val View.bookContainer: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.bookContainer)
/**
 * From a Fragment, this reads through requireView(), so calling it in onCreate, before the view is
 * created, throws IllegalStateException.
 */
val Activity.bookReading: android.view.View get() = findViewById(R.id.bookReading)
val Fragment.bookReading: android.view.View get() = requireView().findViewById(R.id.bookReading)
val Dialog.bookReading: android.view.View get() = findViewById(R.id.bookReading)
val View.bookReading: android.view.View get() = findViewById(R.id.bookReading)
/**
 * errorContainer here reads the same R.id.errorContainer as the accessors of that name in the
 * other layout packages, so the result depends only on the receiver's hierarchy, not on which
 * package was imported.
 */
val Activity.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
val Fragment.errorContainer: android.widget.FrameLayout get() = requireView().findViewById(R.id.errorContainer)
val Dialog.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
val View.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
