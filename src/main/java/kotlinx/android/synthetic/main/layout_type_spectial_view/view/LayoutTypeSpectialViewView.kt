// Accessors for the views of layout layout_type_spectial_view, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_type_spectial_view.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.all: android.widget.TextView get() = findViewById(R.id.all)
val View.iv_banner: android.widget.ImageView get() = findViewById(R.id.iv_banner)
val View.tv_item_title: android.widget.TextView get() = findViewById(R.id.tv_item_title)
val View.view_bottom_space: android.view.View get() = findViewById(R.id.view_bottom_space)
