/*
 * Floating cover button for the virtual serial book. It loads the cover and a blurred copy through
 * VirtualSerialManager, shows a countdown of the remaining speed time, and switches to an idle
 * label and style once that time runs out. Taps on the cover or the action label open the reader
 * at the manager's chapter only while the info marks the book as serial. The close icon turns the
 * feature off through the manager. Show and click events are reported with the entry source and
 * the book id being read.
 */
package com.daltedex.literaturemodule.book.serial

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.utils.ImageLoadHelper
import com.daltedex.literaturemodule.audio.view.BaseFloatView
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.view.BookCoverView
import app.util.dimen.DimenUtils

class VirtualSerialFloatView(
    context: Context
) : BaseFloatView(context), View.OnClickListener, PositionListener {

    /**
     * True once the countdown has run out. It changes only in onChapterChanged, which calls
     * resetTouchState only when the value flips, so the styles are not reapplied on every tick.
     */
    private var isIdle = false

    init {
        inflate(context, R.layout.view_virtual_serial_float, this)
        setViewWidth(DimenUtils.dpToPx(88), DimenUtils.dpToPx(92))
        setEdgeMargins(0, 0)
        findViewById<AppCompatImageView>(R.id.vFloatBlur).setOnClickListener(this)
        findViewById<ManropeBoldTextView>(R.id.vFloatAction).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.vFloatClose).setOnClickListener(this)
        observeBook()
        // The label is set from the current remaining time at once. Because isIdle starts false, a
        // positive start time keeps the layout's own style, while zero or less switches to the
        // idle style.
        onChapterChanged(VirtualSerialManager.getInfo().speedRemainTime)
    }

    private fun observeBook() {
        VirtualSerialManager.getVirtualSerialBook { book, _ ->
            if (book != null) {
                loadCover(book.bookCoverImage.orEmpty())
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val floatUsageMap = VirtualSerialManager.getInfo().floatUsageMap
        floatUsageMap.run {
            put("position", VirtualSerialManager.entrySource)
            put("position_bookid", VirtualSerialManager.readBookId)
        }
        EventReporter.reportPath("virtual_ongoing_accelerate_icon_show", floatUsageMap)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.vFloatBlur, R.id.vFloatAction -> {
                val info = VirtualSerialManager.getInfo()
                // When isSerial is false, the tap does nothing and no event is reported.
                if (info.isSerial) {
                    trackClick("click")
                    ActivityLauncher.startReader(
                        context,
                        BookReadEntrance(info.bookId, info.chapterId.toLong(), false, false, false, false, null)
                    )
                }
            }

            R.id.vFloatClose -> {
                trackClick("close")
                // The close icon does not remove this view itself; it only disables the feature in
                // the manager.
                VirtualSerialManager.setEnabled(false)
            }
        }
    }

    /**
     * Page changes are ignored; only remaining-time updates drive the label.
     */
    override fun onPageChanged(page: Int) {
    }

    private fun resetTouchState() {
        if (isIdle) {
            findViewById<ManropeBoldTextView>(R.id.vFloatAction).setTextColor(Color.WHITE)
            findViewById<ManropeBoldTextView>(R.id.vFloatAction).setBackgroundResource(R.drawable.shape_virtual_serial_float_action)
        } else {
            // While the countdown runs, the text is #FF397B on the timer shape; when idle, it is
            // white on the action shape.
            findViewById<ManropeBoldTextView>(R.id.vFloatAction).setTextColor(Color.parseColor("#FF397B"))
            findViewById<ManropeBoldTextView>(R.id.vFloatAction).setBackgroundResource(R.drawable.shape_virtual_serial_float_timer)
        }
    }

    private fun loadCover(url: String) {
        findViewById<BookCoverView>(R.id.vFloatCover).loadCover(url)
        ImageLoadHelper.loadRoundedBlur(findViewById<AppCompatImageView>(R.id.vFloatBlur), url, 33)
    }

    override fun onChapterChanged(remainTime: Int) {
        // For example, remainTime 125 is passed to formatMinutesSeconds as 125L; at 0 or below,
        // the label becomes joy_ongoing_017 instead.
        if (remainTime > 0) {
            findViewById<ManropeBoldTextView>(R.id.vFloatAction).text =
                DateTimeUtils.formatMinutesSeconds(remainTime.toLong())
            if (isIdle) {
                isIdle = false
                resetTouchState()
            }
        } else {
            findViewById<ManropeBoldTextView>(R.id.vFloatAction).setText(R.string.joy_ongoing_017)
            if (!isIdle) {
                isIdle = true
                resetTouchState()
            }
        }
    }

    private fun trackClick(action: String) {
        // The same float map is used for the show report, with the action key added here.
        val floatUsageMap = VirtualSerialManager.getInfo().floatUsageMap
        floatUsageMap.run {
            put("position", VirtualSerialManager.entrySource)
            put("position_bookid", VirtualSerialManager.readBookId)
            put("action", action)
        }
        EventReporter.reportPath("virtual_ongoing_accelerate_icon_click", floatUsageMap)
    }

}
