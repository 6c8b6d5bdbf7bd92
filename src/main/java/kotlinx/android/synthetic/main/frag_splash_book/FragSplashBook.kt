// Accessors for the views of layout frag_splash_book, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.frag_splash_book

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Finds the nine views of frag_splash_book by resource id, with one extension property per id for
 * each of Activity, Fragment, Dialog and View. Every getter calls findViewById on its receiver at
 * the moment of the read and casts the result to the declared class, such as the module's
 * BookCoverView or a ConstraintLayout, keeping no reference. The receiver must already hold this
 * layout, and a Fragment receiver must have a live view.
 */
val Activity.bookContainer: android.view.View get() = findViewById(R.id.bookContainer)
/**
 * requireView() throws IllegalStateException before onCreateView returns or after onDestroyView.
 */
val Fragment.bookContainer: android.view.View get() = requireView().findViewById(R.id.bookContainer)
val Dialog.bookContainer: android.view.View get() = findViewById(R.id.bookContainer)
val View.bookContainer: android.view.View get() = findViewById(R.id.bookContainer)
/**
 * BookCoverView is checked by the cast on read; a different class under bookCover throws
 * ClassCastException.
 */
val Activity.bookCover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.bookCover)
val Fragment.bookCover: com.daltedex.literaturemodule.view.BookCoverView get() = requireView().findViewById(R.id.bookCover)
val Dialog.bookCover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.bookCover)
val View.bookCover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.bookCover)
val Activity.bookDesc: android.widget.TextView get() = findViewById(R.id.bookDesc)
val Fragment.bookDesc: android.widget.TextView get() = requireView().findViewById(R.id.bookDesc)
val Dialog.bookDesc: android.widget.TextView get() = findViewById(R.id.bookDesc)
val View.bookDesc: android.widget.TextView get() = findViewById(R.id.bookDesc)
/**
 * bookLabelA and bookLabelB are separate ids with separate R.id values, each searched on its own.
 */
val Activity.bookLabelA: android.widget.TextView get() = findViewById(R.id.bookLabelA)
val Fragment.bookLabelA: android.widget.TextView get() = requireView().findViewById(R.id.bookLabelA)
val Dialog.bookLabelA: android.widget.TextView get() = findViewById(R.id.bookLabelA)
val View.bookLabelA: android.widget.TextView get() = findViewById(R.id.bookLabelA)
val Activity.bookLabelB: android.widget.TextView get() = findViewById(R.id.bookLabelB)
val Fragment.bookLabelB: android.widget.TextView get() = requireView().findViewById(R.id.bookLabelB)
val Dialog.bookLabelB: android.widget.TextView get() = findViewById(R.id.bookLabelB)
val View.bookLabelB: android.widget.TextView get() = findViewById(R.id.bookLabelB)
/**
 * bookLabels is typed View only, so class-specific calls need a cast.
 */
val Activity.bookLabels: android.view.View get() = findViewById(R.id.bookLabels)
val Fragment.bookLabels: android.view.View get() = requireView().findViewById(R.id.bookLabels)
val Dialog.bookLabels: android.view.View get() = findViewById(R.id.bookLabels)
val View.bookLabels: android.view.View get() = findViewById(R.id.bookLabels)
/**
 * A missing id gives null from findViewById, which fails against the non-null TextView type at
 * this read.
 */
val Activity.bookSkip: android.widget.TextView get() = findViewById(R.id.bookSkip)
val Fragment.bookSkip: android.widget.TextView get() = requireView().findViewById(R.id.bookSkip)
val Dialog.bookSkip: android.widget.TextView get() = findViewById(R.id.bookSkip)
val View.bookSkip: android.widget.TextView get() = findViewById(R.id.bookSkip)
/**
 * View.findViewById includes the receiver itself, so reading rootContainer on the root view
 * returns that root.
 */
val Activity.rootContainer: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.rootContainer)
val Fragment.rootContainer: androidx.constraintlayout.widget.ConstraintLayout get() = requireView().findViewById(R.id.rootContainer)
val Dialog.rootContainer: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.rootContainer)
val View.rootContainer: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.rootContainer)
/**
 * All four bookTitle getters read the same R.id.bookTitle constant; only the search root differs.
 */
val Activity.bookTitle: android.widget.TextView get() = findViewById(R.id.bookTitle)
val Fragment.bookTitle: android.widget.TextView get() = requireView().findViewById(R.id.bookTitle)
val Dialog.bookTitle: android.widget.TextView get() = findViewById(R.id.bookTitle)
val View.bookTitle: android.widget.TextView get() = findViewById(R.id.bookTitle)
