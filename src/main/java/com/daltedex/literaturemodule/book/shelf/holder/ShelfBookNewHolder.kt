/*
 * Binds one shelf book row and routes its taps. bindBook stores the Book and fills the cover,
 * audio icon, title, progress text, refresh button, right label and off-shelf icon from it.
 * onClick and onLongClick then read that stored Book, so bindBook must run before they do anything
 * useful. Taps on books whose bookShowStatus is "0" are handled here, either by starting
 * ReaderActivity directly or by opening the off-shelf screen. Other taps are recorded with
 * ReadingRecorder and handed to the listener set through setItemClickListener.
 */
package com.daltedex.literaturemodule.book.shelf.holder

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.imageloader.module.GlideApp
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.StringUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.BookManager
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.book.shelf.adapter.ShelfBookAdapter
import com.daltedex.literaturemodule.book.shelf.edit.ShelfEditEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.view.BookCoverView
import java.io.Serializable

/**
 * des：书籍item holder
 */
class ShelfBookNewHolder(itemView: View) : BaseViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

    private val coverView: BookCoverView = itemView.findViewById(R.id.bv_book_cover)
    private val audioIcon: ImageView = itemView.findViewById(R.id.iv_book_cover_audio)
    private val offShelfIcon : ImageView = itemView.findViewById(R.id.iv_off_shelf)
    private val titleView: TextView = itemView.findViewById(R.id.holder_shelf_book_title)
    private val refreshButton: TextView = itemView.findViewById(R.id.btn_refresh)
    private val recordView: TextView = itemView.findViewById(R.id.holder_shelf_book_record)
    private val rightLabel: TextView = itemView.findViewById(R.id.tv_right_label)
    /**
     * Supplied by the adapter. When it is null, taps on books whose bookShowStatus is not "0" are
     * only recorded and reported, with no navigation.
     */
    private var itemClickListener: ShelfBookAdapter.OnBookClickListener? = null
    private var book: Book? = null

    init {
        itemView.setOnClickListener(this)
        itemView.setOnLongClickListener(this)
    }

    fun bindBook(book: Book) {
        this.book = book
        val loadedCover = book.bookCoverImage
        if (loadedCover != null) {
            // The tag remembers the URL last loaded into this recycled view. Rebinding the same
            // book, where the tag equals bookCoverImage, skips a reload, while a different URL or
            // an empty tag triggers loadCover.
            val holderCover = coverView.tag as? String
            if (StringUtil.isEmpty(holderCover) || loadedCover != holderCover) {
                coverView.tag = null
                coverView.loadCover(loadedCover)
                coverView.tag = loadedCover
            }
        } else {
            // loadCover ignores an empty URL, so the previous book's image is cleared here.
            coverView.tag = null
            val ivCover = coverView.findViewById<ImageView>(R.id.ivCover)
            GlideApp.with(ivCover).clear(ivCover)
            ivCover.setImageResource(R.drawable.bg_head_pic)
        }
        audioIcon.visibility = if (book.showAudioRecord) View.VISIBLE else View.GONE
        titleView.text = book.bookTitle
        // Audio-record books show listening progress and other books show reading progress. A zero
        // last time counts as never started and shows joy_shelf_028. Otherwise joy_shelf_029 is
        // formatted with the chapter id and then the chapter number, for example readChapterId
        // followed by bookChapterNumber.
        recordView.text = if (book.showAudioRecord) {
            if (book.lastListenTime == 0L) {
                recordView.context?.getString(R.string.joy_shelf_028)
            } else {
                recordView.context?.getString(R.string.joy_shelf_029)
                        ?.format(book.listenAudioId, book.audioChapterNumber)
            }
        } else {
            if (book.lastReadTime == 0L) {
                recordView.context?.getString(R.string.joy_shelf_028)
            } else {
                recordView.context?.getString(R.string.joy_shelf_029)
                        ?.format(book.readChapterId, book.bookChapterNumber)
            }
        }
        // Audio-record books never show the refresh button. For the rest, it appears when
        // chapterUpdated is set or when VirtualSerialManager reports isReleasedAndNotContinued,
        // and the show event is reported on every bind that reaches this branch, including rebinds
        // of the same book.
        if ((book.chapterUpdated || VirtualSerialManager.isReleasedAndNotContinued(book.bookId)) && !book.showAudioRecord) {
            refreshButton.visibility = View.VISIBLE
            EventReporter.reportValue("upgrade_shelf_book_show","bookid",book.bookId.toString())
        } else {
            refreshButton.visibility = View.GONE
        }
        rightLabel.visibility = if (book.isExclusive == 1) View.VISIBLE else View.GONE
        offShelfIcon.visibility = if (book.bookShowStatus.equals("0")) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        EventReporter.reportValue("path_shelf", "key_shelf", "click_shelf_book")
        book?.let {
            if (it.bookShowStatus == "0") {
                // The direct reader path needs all three conditions: a download, auto-download set
                // on the book or its bookDBExtra, and the book still shelved in BookManager.
                // Otherwise the off-shelf screen opens.
                val isLoaclBook = it.hasDownLoad && (it.isAutoDownload == 1 || it.bookDBExtra?.isAutoDownload == 1)
                        && BookManager.instance.isBookShelved(it.bookId)
                if (isLoaclBook) {
                    val entrance = BookReadEntrance(
                        it.bookId,
                            it.readChapterId,
                        false, it.source == "RECOMMEND",
                        it.crs == 1, ntuModel = it.ntuModel
                    )
                    val intent = Intent(v.context, ReaderActivity::class.java)
                    intent.putExtra("entrance", entrance as Serializable)
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK, or Android throws.
                    if (v.context !is Activity) {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    // Any existing ReaderActivity is finished first, so the back stack keeps one
                    // reader instead of stacking a second on top.
                    if (ActivityStack.getInstance().hasActivity(ReaderActivity::class.java)){
                        ActivityStack.getInstance().findActivity(ReaderActivity::class.java)?.finish()
                    }
                    v.context.startActivity(intent)
                } else {
                    v.context?.let { context -> ActivityLauncher.startOffShelf(context, it.bookId) }
                }
            } else {
                if (it.showAudioRecord) {
                    ReadingRecorder.recordListenAction(NtuAction.LISTEN_CLICK,it.bookId,it.ntuModel)
                    // Listening resumes from listenAudioId rather than readChapterId.
                    itemClickListener?.onBookClick(v, BookReadEntrance(it.bookId,it.listenAudioId,
                            ntuModel = it.ntuModel), it)
                } else {
                    // The route is written onto the book's ntuModel before recording, so the same
                    // object passed in the entrance carries it too.
                    it.ntuModel.route = NtuRoute.READER.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK,it.bookId,it.ntuModel)
                    itemClickListener?.onBookClick(v, BookReadEntrance(it.bookId,it.readChapterId,false,
                            it.source == "RECOMMEND", it.crs == 1, ntuModel = it.ntuModel), it)
                }
            }
            // The button's visibility stands in for the update state computed in bindBook, so this
            // click report matches the earlier show report.
            if (refreshButton.visibility == View.VISIBLE){
                EventReporter.reportPath("upgrade_shelf_book_click", mapOf("bookid" to this.book?.bookId.toString(),"cpkg" to (it.cpkg?:"")))
            }
        }
    }

    override fun onLongClick(v: View?): Boolean {
        // The long press always consumes the event by returning true, so no ordinary click follows
        // it.
        val entrance = ShelfEditEntrance()
        entrance.booId = book?.bookId
        ActivityLauncher.startShelfEdit(v!!.context, entrance)
        EventReporter.reportValue("path_shelf", "key_shelf", "edit_long_click")
        return true
    }

    fun setItemClickListener(itemClickListener: ShelfBookAdapter.OnBookClickListener?) {
        this.itemClickListener = itemClickListener
    }
}
