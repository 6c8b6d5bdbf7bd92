// Accessors for the views of layout item_may_like_4_staggered_big_pic, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.item_may_like_4_staggered_big_pic.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.cover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.cover)
val View.desc: android.widget.TextView get() = findViewById(R.id.desc)
val View.label1: android.widget.TextView get() = findViewById(R.id.label1)
val View.label2: android.widget.TextView get() = findViewById(R.id.label2)
val View.rank: android.widget.TextView get() = findViewById(R.id.rank)
val View.tagView: android.widget.TextView get() = findViewById(R.id.tagView)
val View.title: android.widget.TextView get() = findViewById(R.id.title)
