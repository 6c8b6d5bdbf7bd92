// Accessors for the views of layout item_you_may_like_title, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.item_you_may_like_title.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.iv_fire: android.view.View get() = findViewById(R.id.iv_fire)
val View.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
