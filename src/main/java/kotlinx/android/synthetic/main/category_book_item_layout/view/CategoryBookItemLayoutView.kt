// Accessors for the views of layout category_book_item_layout, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.category_book_item_layout.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.book_cover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.book_cover)
val View.iv_top_three: android.widget.ImageView get() = findViewById(R.id.iv_top_three)
val View.tv_book_desc: android.widget.TextView get() = findViewById(R.id.tv_book_desc)
val View.tv_book_grade: android.widget.TextView get() = findViewById(R.id.tv_book_grade)
val View.tv_book_name: android.widget.TextView get() = findViewById(R.id.tv_book_name)
val View.tv_right_label1: android.view.View get() = findViewById(R.id.tv_right_label1)
val View.tv_tag: android.widget.TextView get() = findViewById(R.id.tv_tag)
val View.tv_tag1: android.widget.TextView get() = findViewById(R.id.tv_tag1)
val View.tv_tag2: android.widget.TextView get() = findViewById(R.id.tv_tag2)
