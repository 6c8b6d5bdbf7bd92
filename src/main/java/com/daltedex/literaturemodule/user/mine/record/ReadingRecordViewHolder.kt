/*
 * Binds one reading-record row from a Book carried in a DataWrapper and turns taps on it into
 * navigation plus RecordListener callbacks. The adapter calls bindDataWithPayload for a full bind
 * or bindDataWithPayloads for a partial one. Both store the book in currentBook, which the click
 * handlers read later. If the wrapped value is not a Book, currentBook becomes null, the views
 * keep their previous content and every click is ignored. The shelf button's look and the
 * off-shelf overlay both come from updateShelfState.
 */
package com.daltedex.literaturemodule.user.mine.record

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.user.mine.record.diff.RecordListener
import com.daltedex.literaturemodule.view.BookCoverView

class ReadingRecordViewHolder(view: View, private var listener: RecordListener?) :
    BaseViewHolder<DataWrapper>(view), View.OnClickListener,
    View.OnLongClickListener {

    private val coverView: BookCoverView = view.findViewById(R.id.iv_book_cover)
    private val audioIcon: ImageView = view.findViewById(R.id.iv_book_cover_audio)
    private val offShelfLayout: FrameLayout = view.findViewById(R.id.fl_off_shelf)
    private val addShelfButton: TextView = view.findViewById(R.id.tv_add_shelf)
    private val nameView: TextView = view.findViewById(R.id.tv_book_name)
    private val categoryView: TextView = view.findViewById(R.id.tv_book_category)
    private val progressView: TextView = view.findViewById(R.id.tv_book_read_progress)
    private val lastReadTimeView: TextView = view.findViewById(R.id.tv_book_last_read_time)
    private val itemLayout = view.findViewById<View>(R.id.item_layout)


    private var currentBook: Book? = null

    init {
        // Long press is registered on the root view, while taps are registered only on item_layout
        // and the shelf button, which onClick tells apart by id.
        view.setOnLongClickListener(this)
        itemLayout.setOnClickListener(this)
        addShelfButton.setOnClickListener(this)
    }

    override fun onLongClick(view: View?): Boolean {
        currentBook?.let {
            // Returns true so the long press is consumed, and a missing title is sent as an empty
            // string. adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out, and it is passed on as is.
            listener?.onItemUpdated(adapterPosition, it.bookTitle ?: "")
        }
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.item_layout -> {
                // A bookShowStatus of "0" opens the off-shelf page. Otherwise, showAudioRecord
                // opens the audio player at listenAudioId, and any other book opens the reader at
                // lastReadChapterId. onItemDeleted and the analytics event follow in all three
                // cases.
                currentBook?.let { book ->
                    if (book.bookShowStatus == "0") {
                        ActivityLauncher.startOffShelf(v.context, book.bookId)
                    } else if (book.showAudioRecord) {
                        ActivityLauncher.startAudio(
                                v.context,
                                "record",
                                BookReadEntrance(book.bookId, book.listenAudioId, ntuModel = book.ntuModel)
                        )

                        ReadingRecorder.recordListenAction(NtuAction.LISTEN_CLICK, book.bookId, book.ntuModel)
                    } else {
                        // Sets the route on the book's own ntuModel, the same object passed into
                        // the reader entrance and kept in the list item, so the change stays on
                        // that Book.
                        book.ntuModel.route = NtuRoute.READER.value
                        ActivityLauncher.startReader(
                                v.context,
                                BookReadEntrance(book.bookId, book.lastReadChapterId, ntuModel = book.ntuModel)
                        )
                        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
                    }
                    listener?.onItemDeleted(adapterPosition)
                    EventReporter.reportValue("path_reading_record", "key_record_book_item", "click_${book.bookId}")
                }
            }

            R.id.tv_add_shelf -> {

                currentBook?.let { book ->
                    if (!book.shelfed && book.bookShowStatus != "0") {
                        listener?.onItemSelected(adapterPosition)
                        EventReporter.reportValue("path_reading_record", "key_record_add_shelf", "click_${book.bookId}")
                    }

                }
            }
        }
    }

    override fun bindDataWithPayload(t: DataWrapper, any: Any) {
        super.bindData(t)
        currentBook = t.value as? Book
        currentBook?.let { book ->
            coverView.loadHalfCornerCover(book.bookCoverImage)
            audioIcon.visibility = if (book.showAudioRecord) View.VISIBLE else View.GONE

            nameView.text = book.bookTitle

            // Example: a bookIsFinished of 1 picks joy_shelf_021, and any other value, including
            // 0, picks joy_shelf_022. Either format receives bookBClassificationName.
            val formatRes = if (book.bookIsFinished == 1) R.string.joy_shelf_021 else R.string.joy_shelf_022
            categoryView.text = String.format(ResUtils.getString(formatRes), book.bookBClassificationName)

            updateShelfState(book.shelfed, book.bookShowStatus)
            lastReadTimeView.text = book.mLastReadTime.toString()

            // Audio records show the last listened audio name, and others show the last read
            // chapter title.
            val progress = if (book.showAudioRecord) String.format(ResUtils.getString(R.string.joy_shelf_027), book.listenAudioName) else String.format(ResUtils.getString(R.string.joy_shelf_020), book.lastReadChapterTitle)
            progressView.text = progress
        }
    }

    override fun bindDataWithPayloads(t: DataWrapper, any0: Any, any1: Any) {
        // Refreshes only the audio icon, shelf state, last read time and progress. Cover, title
        // and category stay as the previous full bind left them.
        super.bindDataWithPayloads(t, any0, any1)
        currentBook = t.value as? Book
        currentBook?.let { book ->
            audioIcon.visibility = if (book.showAudioRecord) View.VISIBLE else View.GONE
            updateShelfState(book.shelfed, book.bookShowStatus)
            lastReadTimeView.text = book.mLastReadTime.toString()

            val progress = if (book.showAudioRecord) String.format(ResUtils.getString(R.string.joy_shelf_027), book.listenAudioName) else String.format(ResUtils.getString(R.string.joy_shelf_020), book.lastReadChapterTitle)
            progressView.text = progress
        }
    }

    /**
     * A showStatus of "0" shows the off-shelf overlay and the grey joy_shelf_019 label whatever
     * isShelf is. A shelved book gets the grey joy_shelf_018 label. Otherwise the button shows the
     * white joy_shelf_017 label on the add-shelf background, the only state in which tapping it
     * reaches the listener.
     */
    private fun updateShelfState(isShelf: Boolean, showStatus: String?) {
        if (showStatus == "0") {
            offShelfLayout.visibility = View.VISIBLE
            addShelfButton.setText(R.string.joy_shelf_019)
            addShelfButton.setTextColor(Color.parseColor("#919191"))
            addShelfButton.setBackgroundResource(R.drawable.bg_read_record_off_shelf)
        } else {
            offShelfLayout.visibility = View.GONE
            if (isShelf) {
                addShelfButton.setText(R.string.joy_shelf_018)
                addShelfButton.setTextColor(Color.parseColor("#919191"))
                addShelfButton.setBackgroundResource(R.drawable.bg_read_record_off_shelf)
            } else {
                addShelfButton.setText(R.string.joy_shelf_017)
                addShelfButton.setTextColor(Color.WHITE)
                addShelfButton.setBackgroundResource(R.drawable.bg_read_record_add_shelf)
            }
        }
    }

}
