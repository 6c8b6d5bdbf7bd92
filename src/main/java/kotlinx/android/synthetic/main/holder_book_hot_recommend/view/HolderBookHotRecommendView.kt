// Accessors for the views of layout holder_book_hot_recommend, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.holder_book_hot_recommend.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.holder_book_recommend_book_img: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.holder_book_recommend_book_img)
