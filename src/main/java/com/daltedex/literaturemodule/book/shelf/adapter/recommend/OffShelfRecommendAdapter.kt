/*
 * Binds each recommended Book to a row that shows its cover and title, and makes a tap on the row
 * open that book's detail page. onCreateViewHolder inflates the row and caches its two views in
 * RecommendViewHolder. onBindViewHolder fills those views and attaches a new BookClickListener
 * that holds the book and the row's context. Before launching, the listener rewrites the route on
 * the book's ntuModel, so both the detail launch and the click record carry the detail route.
 */
package com.daltedex.literaturemodule.book.shelf.adapter.recommend

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.view.BookCoverView
import me.drakeet.multitype.ItemViewBinder

/**
 * 下架推荐
 */
class OffShelfRecommendAdapter : ItemViewBinder<Book, OffShelfRecommendAdapter.RecommendViewHolder>() {
    /**
     * Looks up the cover and title views once per inflated row, so rebinding does not search the
     * view tree again.
     */
    class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverView: BookCoverView = itemView.findViewById(R.id.book_cover_view)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecommendViewHolder {
        val itemView = inflater.inflate(R.layout.item_off_shelf_recommend, parent, false)
        return RecommendViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecommendViewHolder, book: Book) {
        val context = holder.itemView.context
        holder.coverView.loadCover(book.bookCoverImage)
        holder.titleView.text = book.bookTitle
        // A new listener is set on every bind, so a recycled row opens the book it now shows and
        // not the one it showed before.
        holder.itemView.setOnClickListener(BookClickListener(book, context))
    }


    class BookClickListener(private val book: Book, private val context: Context) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Changes the ntuModel held by the Book itself; the launch entrance and the click
            // record below both receive this route.
            book.ntuModel.route = NtuRoute.DETAIL.value
            // A null title becomes an empty string before it reaches the entrance.
            ActivityLauncher.startBookDetail(context, BookDetailEntrance(book.bookId, book.bookTitle
                    ?: "", book.ntuModel))
            ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
            //上报阅读结束下面推荐点击量
            EventReporter.reportValue("path_read_setting", "key_read", "click_read_finish_recommend_${book.bookId}")
        }
    }
}
