// Accessors for the views of layout layout_read_top, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_read_top.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.cl_download: android.view.View get() = findViewById(R.id.cl_download)
val View.img_close: android.widget.ImageView get() = findViewById(R.id.img_close)
val View.iv_add_shelf: android.widget.ImageView get() = findViewById(R.id.iv_add_shelf)
val View.iv_download: android.widget.ImageView get() = findViewById(R.id.iv_download)
val View.iv_downloaded: android.widget.ImageView get() = findViewById(R.id.iv_downloaded)
val View.iv_feedback: android.widget.ImageView get() = findViewById(R.id.iv_feedback)
val View.iv_share: android.widget.ImageView get() = findViewById(R.id.iv_share)
val View.ll_add_shelf: android.view.View get() = findViewById(R.id.ll_add_shelf)
val View.ll_feedback: android.view.View get() = findViewById(R.id.ll_feedback)
val View.ll_share: android.view.View get() = findViewById(R.id.ll_share)
val View.tv_add_shelf: android.widget.TextView get() = findViewById(R.id.tv_add_shelf)
val View.tv_download: android.widget.TextView get() = findViewById(R.id.tv_download)
val View.tv_downloading_progress: android.widget.TextView get() = findViewById(R.id.tv_downloading_progress)
val View.tv_feedback: android.widget.TextView get() = findViewById(R.id.tv_feedback)
val View.tv_share: android.widget.TextView get() = findViewById(R.id.tv_share)
