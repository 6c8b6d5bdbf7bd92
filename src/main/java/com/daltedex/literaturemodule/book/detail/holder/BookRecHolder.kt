/*
 * Shows a book's recommendations as BookDetailRecView cards in the commentList container. The card
 * whose recId equals showRecId comes first, followed by the others in their original order. Once
 * the cards are added, a posted HeightSyncRunnable sets each card's comment block to the
 * container's measured height, so all cards end up equally tall.
 */
package com.daltedex.literaturemodule.book.detail.holder

import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailRecView
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookRecInfo
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.MultiItemData

class BookRecHolder(view: View) : BaseViewHolder<MultiItemData>(view) {

    private var book: Book? = null

    override fun bindData(t: MultiItemData) {
        // Items whose data is not a Book are skipped, and the list keeps its old cards.
        t.data as? Book ?: return
        val book = (t.data as Book).apply { this@BookRecHolder.book = this }

        val appRecs = ArrayList<BookRecInfo>()
        // find takes only the first entry matching showRecId, while filter drops every match, e.g.
        // [r1, r2, r3] with showRecId r2 yields [r2, r1, r3].
        val showRecModel: BookRecInfo? =
            book.recommendations?.find { it.recId == book.showRecId }
        val otherRecs: List<BookRecInfo>? =
            book.recommendations?.filter { it.recId != book.showRecId }

        showRecModel?.also { appRecs.add(it) }
        otherRecs?.also { appRecs.addAll(it) }
        itemView.findViewById<LinearLayout>(R.id.commentList).apply {
            // Tells each card whether it is the only one, which includes the empty case.
            val singleRec = appRecs.size <= 1
            removeAllViews()
            val ctx = context
            appRecs.forEach {
                val recView = BookDetailRecView(ctx)
                recView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                recView.bindRecInfo(it, singleRec)
                addView(recView)
            }

            post(HeightSyncRunnable(this))
        }
    }

    /**
     * Every child must contain a view with id comment, because its layoutParams are read without a
     * null check on the view.
     */
    private class HeightSyncRunnable(val layout: LinearLayout) : Runnable {
        override fun run() {
            val maxHeight = layout.height

            layout.children.forEach {
                val containerView = it.findViewById<ConstraintLayout>(R.id.comment)
                val lp = containerView.layoutParams
                lp?.height = maxHeight
                containerView.layoutParams = lp
            }
        }
    }
}
