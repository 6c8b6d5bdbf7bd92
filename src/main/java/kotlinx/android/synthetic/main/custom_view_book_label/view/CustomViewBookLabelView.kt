// Accessors for the views of layout custom_view_book_label, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.custom_view_book_label.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.iv_arrow: android.widget.ImageView get() = findViewById(R.id.iv_arrow)
val View.iv_icon: android.widget.ImageView get() = findViewById(R.id.iv_icon)
val View.root: androidx.constraintlayout.widget.ConstraintLayout get() = findViewById(R.id.root)
val View.tv_text: android.widget.TextView get() = findViewById(R.id.tv_text)
