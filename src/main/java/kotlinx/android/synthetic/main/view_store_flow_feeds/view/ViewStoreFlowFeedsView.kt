// Accessors for the views of layout view_store_flow_feeds, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_store_flow_feeds.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.ll_yml_empty: android.view.View get() = findViewById(R.id.ll_yml_empty)
val View.rcy_books: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rcy_books)
val View.root_view: android.widget.RelativeLayout get() = findViewById(R.id.root_view)
val View.tv_module_title: android.widget.TextView get() = findViewById(R.id.tv_module_title)
