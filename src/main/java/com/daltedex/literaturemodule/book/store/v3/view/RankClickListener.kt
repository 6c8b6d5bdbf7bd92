/*
 * Handles clicks on a book's rank row. It first reports a click event with the book id. It then
 * calls ActivityLauncher.noOpStart with the book's A classification and the detail's rank title
 * and label id.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.view.View
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtraDetail
import com.daltedex.literaturemodule.global.ActivityLauncher

internal class RankClickListener(private val book: Book, private val detail: BookExtraDetail) : View.OnClickListener {
  override fun onClick(v: View) {
    EventReporter.reportPath("wnjx_rank", mapOf("action" to "click", "bookid" to book.bookId))
    detail?.run {
      ActivityLauncher.noOpStart(v.context,book.bookAClassification,rankTitle,rankLabelId)
    }
  }
}
