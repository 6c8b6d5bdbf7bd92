// Accessors for the views of layout view_read_trace, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_read_trace.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.btn_close: android.view.View get() = findViewById(R.id.btn_close)
val View.img_hint: android.view.View get() = findViewById(R.id.img_hint)
val View.rl_book_trace: android.view.View get() = findViewById(R.id.rl_book_trace)
val View.rl_close: android.view.View get() = findViewById(R.id.rl_close)
val View.txt_book_title: android.widget.TextView get() = findViewById(R.id.txt_book_title)
