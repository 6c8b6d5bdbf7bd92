// Accessors for the views of layout layouy_category_class, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layouy_category_class.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.category_classi_layout: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.category_classi_layout)
val View.fl_root: android.view.View get() = findViewById(R.id.fl_root)
val View.rl_expand: android.widget.TextView get() = findViewById(R.id.rl_expand)
