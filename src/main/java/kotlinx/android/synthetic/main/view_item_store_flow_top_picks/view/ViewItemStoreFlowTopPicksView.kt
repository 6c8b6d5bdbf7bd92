// Accessors for the views of layout view_item_store_flow_top_picks, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_item_store_flow_top_picks.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.rcy_book_store_horizontal: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rcy_book_store_horizontal)
val View.tv_module_title: android.widget.TextView get() = findViewById(R.id.tv_module_title)
