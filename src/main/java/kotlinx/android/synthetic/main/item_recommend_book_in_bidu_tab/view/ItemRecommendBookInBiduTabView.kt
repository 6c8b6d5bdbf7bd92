// Accessors for the views of layout item_recommend_book_in_bidu_tab, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.item_recommend_book_in_bidu_tab.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.llRank: android.widget.LinearLayout get() = findViewById(R.id.llRank)
val View.rankLabelName: android.widget.TextView get() = findViewById(R.id.rankLabelName)
val View.rankTitle: android.widget.TextView get() = findViewById(R.id.rankTitle)
val View.tvBookLabel: android.view.View get() = findViewById(R.id.tvBookLabel)
val View.tvBookName: android.widget.TextView get() = findViewById(R.id.tvBookName)
val View.tvBookScore: android.widget.TextView get() = findViewById(R.id.tvBookScore)
val View.tvRank: android.widget.TextView get() = findViewById(R.id.tvRank)
val View.tvRankNum: android.widget.TextView get() = findViewById(R.id.tvRankNum)
val View.tvRecommendText: android.widget.TextView get() = findViewById(R.id.tvRecommendText)
val View.tvTag: android.widget.TextView get() = findViewById(R.id.tvTag)
val View.tvTag2: android.widget.TextView get() = findViewById(R.id.tvTag2)
val View.vBookCover: com.daltedex.literaturemodule.view.BookCoverView get() = findViewById(R.id.vBookCover)
