// Accessors for the views of layout view_search_predict, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_search_predict.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.ivPredict: android.widget.ImageView get() = findViewById(R.id.ivPredict)
val View.tvPredict: android.widget.TextView get() = findViewById(R.id.tvPredict)
