/*
 * Shows one recommendation comment: it inflates its item layout into itself, and bindRecInfo sizes
 * the comment box to the screen and fills in the text.
 */
package com.daltedex.literaturemodule.book.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.view.textview.LoraItalicTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.BookRecInfo

class BookDetailRecView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null
) : LinearLayout(context, attr) {

    init {
        View.inflate(context, R.layout.book_detail_recommend_item, this)
    }

    fun bindRecInfo(recInfo: BookRecInfo, isFixedExperimentOpen: Boolean) {
        // Screen width minus 32 dp or 65 dp, converted by DimenUtils; at 1080 pixels and 3 pixels
        // per dp that is 984 or 885 pixels.
        val marginHorizontal = ScreenUtil.getScreenWidth() - DimenUtils.dpToPx(
            if (isFixedExperimentOpen) 16 * 2 else 65
        )
        findViewById<ConstraintLayout>(R.id.comment)?.apply {
            // The existing params are treated as LinearLayout params, and only their width
            // changes.
            layoutParams = (findViewById<ConstraintLayout>(R.id.comment)?.layoutParams as LinearLayout.LayoutParams?)?.apply {
                width = marginHorizontal
            }
        }
        findViewById<LoraItalicTextView>(R.id.commentText)?.text = recInfo.recContent
    }
}
