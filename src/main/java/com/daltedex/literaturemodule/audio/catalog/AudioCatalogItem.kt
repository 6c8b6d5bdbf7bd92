/*
 * Shows one chapter row of the audio catalog. The layout is inflated once in the constructor.
 * bindChapter then sets the title, colours it orange for the chapter being read or with a
 * translucent white otherwise, and decides whether the lock icon shows.
 */
package com.daltedex.literaturemodule.audio.catalog

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Chapter

class AudioCatalogItem : ConstraintLayout {

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.view_audio_catalog, this)
    }

    constructor(context: Context) : this(context, null)

    fun bindChapter(chapter: Chapter, isVip: Boolean) {
        findViewById<TextView>(R.id.iChapterTitle).text = chapter.title
        if (chapter.isCurRead) {
            findViewById<TextView>(R.id.iChapterTitle).setTextColor(Color.parseColor("#FF7900"))
        } else {
            findViewById<TextView>(R.id.iChapterTitle).setTextColor(ResUtils.getColor(R.color.white_transparency_800))
        }
        // The lock shows only for a chapter that is not unlocked when the user is not VIP.
        // INVISIBLE rather than GONE keeps the icon's space, so the row's layout does not shift.
        findViewById<ImageView>(R.id.icChapterLock).visibility =
            if (!chapter.isUnlocked && !isVip) View.VISIBLE else View.INVISIBLE
    }
}
