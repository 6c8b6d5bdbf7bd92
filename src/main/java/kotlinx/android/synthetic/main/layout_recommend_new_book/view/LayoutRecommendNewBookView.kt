// Accessors for the views of layout layout_recommend_new_book, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_recommend_new_book.view

import android.view.View
import com.daltedex.literaturemodule.R
/**
 * The declared type is the cast target for the lookup, so the layout must place a BookViewNew at
 * book_view or the read throws ClassCastException.
 */
val View.book_view: com.daltedex.literaturemodule.book.store.v2.view.BookViewNew get() = findViewById(R.id.book_view)
/**
 * The covers, names, popularity texts, right labels and item groups are numbered 1 to 4 in
 * parallel, so code that fills slot n is expected to use the same suffix across all five getter
 * sets.
 */
val View.bv_book_cover1: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.bv_book_cover1)
val View.bv_book_cover2: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.bv_book_cover2)
val View.bv_book_cover3: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.bv_book_cover3)
val View.bv_book_cover4: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.bv_book_cover4)
val View.change: android.widget.TextView get() = findViewById(R.id.change)
/**
 * Each read walks the receiver's subtree again, with no caching.
 */
val View.constraintLayoutFirst: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.constraintLayoutFirst)
val View.layout_score_first: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.layout_score_first)
/**
 * A ConstraintLayout Group has no drawing of its own; setting its visibility applies to every view
 * it references, which makes it the handle for hiding a whole item slot.
 */
val View.ll_item1: androidx.constraintlayout.widget.Group get() = findViewById(R.id.ll_item1)
val View.ll_item2: androidx.constraintlayout.widget.Group get() = findViewById(R.id.ll_item2)
val View.ll_item3: androidx.constraintlayout.widget.Group get() = findViewById(R.id.ll_item3)
val View.ll_item4: androidx.constraintlayout.widget.Group get() = findViewById(R.id.ll_item4)
val View.tv_book_name1: android.widget.TextView get() = findViewById(R.id.tv_book_name1)
val View.tv_book_name2: android.widget.TextView get() = findViewById(R.id.tv_book_name2)
val View.tv_book_name3: android.widget.TextView get() = findViewById(R.id.tv_book_name3)
val View.tv_book_name4: android.widget.TextView get() = findViewById(R.id.tv_book_name4)
val View.tv_item_title: android.widget.TextView get() = findViewById(R.id.tv_item_title)
/**
 * MediumBoldTextView is cast from whatever the layout holds at this id, so the layout must use
 * that class for all four popularity views.
 */
val View.tv_popularity1: com.daltedex.literaturemodule.view.MediumBoldTextView get() = findViewById(R.id.tv_popularity1)
val View.tv_popularity2: com.daltedex.literaturemodule.view.MediumBoldTextView get() = findViewById(R.id.tv_popularity2)
val View.tv_popularity3: com.daltedex.literaturemodule.view.MediumBoldTextView get() = findViewById(R.id.tv_popularity3)
val View.tv_popularity4: com.daltedex.literaturemodule.view.MediumBoldTextView get() = findViewById(R.id.tv_popularity4)
/**
 * Plain TextView getters; as with the rest of this file, a receiver outside this layout's tree
 * finds nothing.
 */
val View.tv_right_label1: android.widget.TextView get() = findViewById(R.id.tv_right_label1)
val View.tv_right_label2: android.widget.TextView get() = findViewById(R.id.tv_right_label2)
val View.tv_right_label3: android.widget.TextView get() = findViewById(R.id.tv_right_label3)
val View.tv_right_label4: android.widget.TextView get() = findViewById(R.id.tv_right_label4)
