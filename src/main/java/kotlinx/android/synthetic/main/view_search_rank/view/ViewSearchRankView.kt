// Accessors for the views of layout view_search_rank, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_search_rank.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.rankChange: android.view.View get() = findViewById(R.id.rankChange)
val View.rankLine: android.view.View get() = findViewById(R.id.rankLine)
val View.rankTags: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rankTags)
