/*
 * Card for one ranked short. bindData fills the inflated layout by handing each child view to the
 * matching load method of the Shorts object, and a tap on the card opens that short's video. The
 * click listener is attached only in bindData, so a card that has not been bound ignores taps.
 */
package com.daltedex.literaturemodule.shorts.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.view.textview.DDinProMediumTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DoubleClickChecker

class ShortsCityHotRankView(context: Context, attributeSet: AttributeSet?) :
    ConstraintLayout(context, attributeSet), View.OnClickListener {

    private var shorts: Shorts? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_shorts_city_hot_rank, this)
    }

    fun bindData(data: Shorts, rank: Int, synopsisMaxLine: Int) {
        // Kept so onClick knows which short to open. Each bind replaces it.
        shorts = data

        // Views are looked up again on every bind, not cached.
        val shortsCover = findViewById<ImageView>(R.id.shorts_cover)
        data.loadCover(shortsCover)

        val shortsRank = findViewById<ManropeSemiBoldTextView>(R.id.shorts_rank)
        data.loadRank(shortsRank, rank)

        val shortsTitle = findViewById<ManropeBoldTextView>(R.id.shorts_title)
        data.loadTitle(shortsTitle)

        val shortsSynopsis = findViewById<ManropeRegularTextView>(R.id.shorts_synopsis)
        // The line limit is set before the synopsis loads, so it applies to the new text.
        shortsSynopsis.maxLines = synopsisMaxLine
        data.loadSynopsis(shortsSynopsis)

        val shortsTag1 = findViewById<DDinProMediumTextView>(R.id.shorts_tag_1)
        val shortsTag2 = findViewById<DDinProMediumTextView>(R.id.shorts_tag_2)
        data.loadTags(shortsTag1, shortsTag2)

        val shortsStatus = findViewById<ManropeMediumTextView>(R.id.shorts_status)
        data.loadStatus(shortsStatus)

        setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // DoubleClickChecker drops a tap that comes within 1000 ms of the previous one.
        if (DoubleClickChecker.isDoubleClick(1000, view)) {
            return
        }
        shorts?.let {
            // The when has only an else branch, so a tap anywhere on the card opens the video with
            // the "recommend" source.
            when (view?.id) {
                else ->
                    ActivityLauncher.openShortsVideo(context, it.shortsId, "recommend")
            }
        }
    }

}
