// Accessors for the views of layout layout_new_book_recent_promotion, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_new_book_recent_promotion.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.iv_shadow: android.widget.ImageView get() = findViewById(R.id.iv_shadow)
val View.rv_store_books: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_store_books)
val View.tv_title_hot: android.widget.TextView get() = findViewById(R.id.tv_title_hot)
