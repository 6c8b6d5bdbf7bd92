// Accessors for the views of layout layout_book_cover, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_book_cover.view

import android.view.View
import com.daltedex.literaturemodule.R
/**
 * Each getter runs findViewById on the receiver at every read, searching that view and all its
 * descendants; nothing is cached, so a bind method that touches several of these fields pays one
 * tree walk per read and can keep the result in a local instead.
 */
val View.bookAuthor: android.widget.TextView get() = findViewById(R.id.bookAuthor)
val View.bookChapter: android.widget.TextView get() = findViewById(R.id.bookChapter)
val View.bookChapterName: android.widget.TextView get() = findViewById(R.id.bookChapterName)
val View.bookChapterUnit: android.widget.TextView get() = findViewById(R.id.bookChapterUnit)
val View.bookDivider: android.view.View get() = findViewById(R.id.bookDivider)
val View.bookImage: android.widget.ImageView get() = findViewById(R.id.bookImage)
val View.bookLabel_1: android.widget.TextView get() = findViewById(R.id.bookLabel_1)
val View.bookLabel_2: android.widget.TextView get() = findViewById(R.id.bookLabel_2)
val View.bookName: android.widget.TextView get() = findViewById(R.id.bookName)
val View.bookRead: android.widget.TextView get() = findViewById(R.id.bookRead)
val View.bookReadName: android.widget.TextView get() = findViewById(R.id.bookReadName)
val View.bookReadUnit: android.widget.TextView get() = findViewById(R.id.bookReadUnit)
/**
 * The receiver must be the inflated layout_book_cover root or one of its ancestors, because
 * findViewById only looks downward from the view it is called on.
 */
val View.bookScore: android.widget.TextView get() = findViewById(R.id.bookScore)
val View.bookScoreName: android.widget.TextView get() = findViewById(R.id.bookScoreName)
/**
 * The declared type is what the lookup result is cast to, so the layout must hold a RatingBar at
 * this id, or the read fails with ClassCastException at the call site.
 */
val View.bookScoreStar: android.widget.RatingBar get() = findViewById(R.id.bookScoreStar)
/**
 * Typed only as View, so callers can toggle visibility or set click listeners here but must cast
 * for anything more specific.
 */
val View.bookShelfAdd: android.view.View get() = findViewById(R.id.bookShelfAdd)
val View.bookShelfAdded: android.widget.TextView get() = findViewById(R.id.bookShelfAdded)
val View.bookSynopsis: android.widget.TextView get() = findViewById(R.id.bookSynopsis)
val View.bookSynopsisContent: android.widget.TextView get() = findViewById(R.id.bookSynopsisContent)
val View.bookSynopsisMore: android.widget.TextView get() = findViewById(R.id.bookSynopsisMore)
val View.coverContainer: android.view.View get() = findViewById(R.id.coverContainer)
