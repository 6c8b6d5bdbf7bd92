// Accessors for the views of layout layout_may_like_store_v3_4_staggered_title, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_may_like_store_v3_4_staggered_title.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.tv_more: android.widget.TextView get() = findViewById(R.id.tv_more)
val View.tv_title_hot: android.widget.TextView get() = findViewById(R.id.tv_title_hot)
