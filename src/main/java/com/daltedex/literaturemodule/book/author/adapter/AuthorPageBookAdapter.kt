/*
 * Binds each Book in an author's work list to a row: cover, title, description, up to two tags and
 * a like icon. It also makes the cover, title and description open the book for reading. convert
 * drives each bind and calls bindTags and bindLikeButton, which set visibility and listeners in
 * every case because rows are reused. authorName is shared state that every click report reads.
 * Each bind records a SHOW action, and each book click records a CLICK before opening the book.
 */
package com.daltedex.literaturemodule.book.author.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.view.BookLabelView

/**
 * 作者页作品列表的适配器
 * 1. 创建封面和标题
 * 2. 最多显示前两个标签
 * 3. 喜欢图标（未加入书架时点击加入书架）
 */
class AuthorPageBookAdapter(private val context: Context) : BaseQuickAdapter<Book, AuthorPageBookViewHolder>(R.layout.item_author_page_book) {
    /**
     * Read when a click is reported, not when a row is bound, so a later change also applies to
     * rows already on screen.
     */
    var authorName: String = ""

    override fun convert(holder: AuthorPageBookViewHolder, item: Book?) {
        // A null item leaves the row's views as they are.
        item ?: return

        // 1.封面、标题
        holder.cover?.loadHalfCornerCover(item.bookCoverImage)
        holder.title?.text = item.bookTitle
        holder.subTitle?.text = item.bookDesc

        // 2.设置标签（2个）
        bindTags(item, holder.tag1View, holder.tag2View)

        // 3.喜欢
        bindLikeButton(item, holder.likeView)

        // 4.设置点击事件
        holder.cover?.setOnClickListener { onBookClick(item) }
        holder.title?.setOnClickListener { onBookClick(item) }
        holder.subTitle?.setOnClickListener { onBookClick(item) }

        // Runs on every bind, so a row that scrolls away and is bound again records another SHOW.
        ReadingRecorder.recordReadAction(NtuAction.SHOW, item.bookId, item.ntuModel)
    }

    private fun bindTags(item: Book?, tag1View: BookLabelView?, tag2View: BookLabelView?) {
        val tags = item?.getAllTags(true)
        val tagCount = tags?.size ?: 0
        // getOrNull gives null when the list is too short, so a book with one tag gets a null
        // secondTag.
        val firstTag = tags?.getOrNull(0)?.let { StyledBookLabel(7, text = it) }
        val secondTag = tags?.getOrNull(1)?.let { StyledBookLabel(7, text = it) }

        // Example: tags [A, B, C] show A and B; [A] shows A and hides tag2; no tags or a null item
        // hide both views. Every branch sets both visibilities so that a reused row drops the
        // previous book's tags.
        if (tagCount >= 2) {
            // 有两个及以上标签时，显示前两个
            tag1View?.visibility = View.VISIBLE
            tag2View?.visibility = View.VISIBLE
            tag1View?.bindTag("store", firstTag, false)
            tag2View?.bindTag("store", secondTag, false)
        } else if (tagCount == 1) {
            tag1View?.visibility = View.VISIBLE
            tag2View?.visibility = View.GONE
            tag1View?.bindTag("store", firstTag, false)
        } else {
            tag1View?.visibility = View.GONE
            tag2View?.visibility = View.GONE
        }
    }

    private fun bindLikeButton(item: Book?, likeButton: ImageView?) {
        likeButton ?: return
        if (item?.shelfed == true) {
            // The listener is cleared because a reused row may still hold the add-to-shelf
            // listener from an unshelved book.
            likeButton.setOnClickListener(null)
            likeButton.setImageResource(R.drawable.search_like)
        } else {
            // The Like click is reported before the book is added to the shelf.
            likeButton.setOnClickListener { item?.let { trackAuthorPageClick("Like", it.bookId); BookShelfManager.addShelf(it) } }
            likeButton.setImageResource(R.drawable.search_unlike)
        }
    }

    private fun onBookClick(item: Book?) {
        item ?: return
        // The CLICK is recorded and reported before navigation starts.
        ReadingRecorder.recordReadAction(NtuAction.CLICK, item.bookId, item.ntuModel)
        trackAuthorPageClick("Book", item.bookId)
        StoreReadHelper.toRead(item, context)
    }


    private fun trackAuthorPageClick(action: String, bookId: Long) {
        // Sends the current authorName, the action string and the raw Long book id.
        EventReporter.reportPath(
            "author_page_click",
            mapOf(
                "author_name" to authorName,
                "action" to action,
                "bookid" to bookId
            )
        )
    }

}
