// Accessors for the views of layout item_short_trailer, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.item_short_trailer.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.btnPlay: android.widget.TextView get() = findViewById(R.id.btnPlay)
val View.btnSubscribe: android.widget.TextView get() = findViewById(R.id.btnSubscribe)
val View.coverView: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.coverView)
val View.iv_subscribe: android.widget.ImageView get() = findViewById(R.id.iv_subscribe)
val View.tv_desc: com.daltedex.library.view.textview.ManropeRegularTextView get() = findViewById(R.id.tv_desc)
val View.tv_subscribe: android.widget.TextView get() = findViewById(R.id.tv_subscribe)
val View.tv_tag1: android.widget.TextView get() = findViewById(R.id.tv_tag1)
val View.tv_tag2: android.widget.TextView get() = findViewById(R.id.tv_tag2)
val View.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
