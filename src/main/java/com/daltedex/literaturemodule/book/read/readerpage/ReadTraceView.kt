/*
 * Floating card that shows one book, collapses most of itself past the right edge after five
 * seconds, hides itself after five minutes, and can be dragged vertically. bindBook makes it
 * visible and schedules the two delayed runnables; collapseRunnable calls slideIn, and a tap on
 * the collapsed card calls slideOut, which reverses the stored distance and schedules another
 * collapse. A tap on the expanded card opens the reader for the bound book, while the close button
 * hides it; both go through ReadTraceManager and each tap is reported with seconds since
 * construction. Touch handling takes a move of 2 px or more away from the child views so dragging
 * does not click them.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import kotlinx.android.synthetic.main.view_read_trace.view.*
import kotlin.math.min
import kotlin.math.sqrt

class ReadTraceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), View.OnClickListener {

    private var book: Book? = null
    private var sourceBookId: Long = 0
    /**
     * True while the card is fully on screen; onClick uses it to choose between expanding and
     * opening the book.
     */
    private var expanded = true
    private var hideScheduled = false
    /**
     * Distance last moved by slideIn, kept so slideOut moves back by exactly the same amount.
     */
    private var slideDistance = 0f
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Parent size and window top are captured on each ACTION_DOWN and bound the drag area and
     * clamping in onTouchEvent.
     */
    private var parentWidth = 0
    private var parentHeight = 0
    private var dragged = false
    private var parentTop = 0
    /**
     * Set at construction, so the reported time counts from view creation rather than from
     * bindBook.
     */
    private var startTime: Long = 0

    private val collapseRunnable = Runnable {
        slideIn()
        expanded = false
    }

    /**
     * Runs five minutes after bindBook: hides the card and resets ReadTraceManager without
     * recording a trace.
     */
    private val hideRunnable = Runnable {
        visibility = View.GONE
        expanded = false
        hideScheduled = false
        ReadTraceManager.reset()
    }

    init {
        View.inflate(context, R.layout.view_read_trace, this)
        rl_close.setOnClickListener(this)
        rl_book_trace.setOnClickListener(this)
        startTime = System.currentTimeMillis()
    }

    private fun slideOut() {
        animate()
            .setInterpolator(DecelerateInterpolator())
            .setDuration(200)
            .xBy(-slideDistance)
            .start()
        postDelayed(collapseRunnable, 5_000)
    }

    // moves the view right so that only a quarter of it stays on screen
    private fun slideIn() {
        // Example: screen width 1080, width 400 and x 680 give 1080 - 400 - 680 + 300 = 300, so
        // the card ends at x 980 with 100 px, a quarter, visible; since the x term cancels, the
        // end point is the same wherever the card started.
        slideDistance = (ScreenUtil.getScreenWidth() - width - x + width * 0.75).toFloat()
        animate()
            .setInterpolator(DecelerateInterpolator())
            .setDuration(200)
            .xBy(slideDistance)
            .start()
    }

    override fun onClick(v: View?) {
        // The chosen branch yields the action label reported below; any other view is reported as
        // click.
        val action = when {
            v?.id == R.id.rl_book_trace -> {
                when {
                    !expanded -> {
                        slideOut()
                        expanded = true
                        "expand"
                    }
                    else -> {
                        book?.let {
                            ActivityLauncher.startReader(
                                context,
                                BookReadEntrance(
                                    bookId = it.bookId,
                                    ntuModel = it.ntuModel
                                )
                            )
                            // The trace is cleared only when a book is bound; with no book the tap
                            // just reports click.
                            ReadTraceManager.clearTrace()
                        }
                        "click"
                    }
                }
            }
            v?.id == R.id.rl_close -> {
                visibility = View.GONE
                ReadTraceManager.recordTrace()
                "close"
            }
            else -> "click"
        }
        EventReporter.reportPath(
            "read_float_erix_click", mapOf(
                "book1" to sourceBookId,
                "book2" to (book?.bookId ?: -1L),
                "action" to action,
                "time" to (System.currentTimeMillis() - startTime) / 1000
            )
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearAnimation()
        // Pending collapse and hide runnables are dropped so neither touches the view after it
        // leaves the window.
        removeCallbacks(hideRunnable)
        removeCallbacks(collapseRunnable)
    }

    // takes over the touch once the finger moves, so the view can be dragged
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.rawX
        val y = ev.rawY
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                dragged = false
                lastTouchX = x
                lastTouchY = y
                (parent as? ViewGroup)?.let {
                    val location = IntArray(2)
                    it.getLocationInWindow(location)
                    parentWidth = it.measuredWidth
                    parentHeight = it.measuredHeight
                    parentTop = location[1]
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = x - lastTouchX
                val dy = y - lastTouchY
                lastTouchX = x
                lastTouchY = y
                // A move of 2 px or more since the last event returns true, so the rest of the
                // gesture goes to onTouchEvent instead of the pressed child.
                return sqrt((dx * dx + dy * dy).toDouble()) >= 2
            }
            else -> {
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.rawX
        val y = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragged = false
                lastTouchX = x
                lastTouchY = y
                (parent as? ViewGroup)?.let {
                    val location = IntArray(2)
                    it.getLocationInWindow(location)
                    parentWidth = it.measuredWidth
                    parentHeight = it.measuredHeight
                    parentTop = location[1]
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves apply only while the finger is inside the parent horizontally and more
                // than 135 dp from its top and bottom edges, in raw coordinates offset by
                // parentTop; outside that band the card and last positions stay unchanged.
                if (x >= 0f && x < parentWidth && y >= parentTop + DensityUtils.dp2px(135.0f) && y < parentHeight + parentTop - DensityUtils.dp2px(135.0f)) {
                    val dx = x - lastTouchX
                    val dy = y - lastTouchY
                    dragged = dragged || sqrt((dx * dx + dy * dy).toDouble()) >= 2

                    val newY = this.y + dy
                    // Only y changes, clamped to between 0 and parentHeight - height so the card
                    // stays within the parent vertically.
                    this.y = if (newY < 0) 0f else min(newY, (parentHeight - height).toFloat())

                    lastTouchX = x
                    lastTouchY = y
                }
            }
            else -> {
            }
        }
        // Until a drag is detected, events go to default handling so a plain tap still clicks;
        // once dragged, the event is consumed.
        return if (!dragged) super.onTouchEvent(event) else dragged
    }

    private fun applyTheme() {
        if (ReaderSettings.instance.isNightMode) {
            txt_book_title.setTextColor(Color.parseColor("#ffc5c5c5"))
            img_hint.setBackgroundResource(R.drawable.img_read_trace_night_hint)
            rl_close.setBackgroundResource(R.drawable.shape_read_trace_night_close_bg)
            btn_close.setBackgroundResource(R.drawable.img_read_trace_night_close)
            rl_book_trace.setBackgroundResource(R.drawable.shape_read_trace_night_bg)
        } else {
            txt_book_title.setTextColor(Color.parseColor("#ffffffff"))
            img_hint.setBackgroundResource(R.drawable.img_read_trace_hint)
            rl_close.setBackgroundResource(R.drawable.shape_read_trace_close_bg)
            btn_close.setBackgroundResource(R.drawable.img_read_trace_close)
            rl_book_trace.setBackgroundResource(R.drawable.shape_read_trace_bg)
        }
    }

    /**
     * Resets the card to expanded for a new book; targetBookId becomes the book1 value in later
     * reports, and a null book leaves the title text unchanged.
     */
    fun bindBook(book: Book?, targetBookId: Long) {
        visibility = View.VISIBLE
        this.book = book
        this.sourceBookId = targetBookId
        expanded = true
        book?.let {
            txt_book_title.text = it.bookTitle
        }
        postDelayed(collapseRunnable, 5_000)
        postDelayed(hideRunnable, 5 * 60 * 1000L)
        applyTheme()
        EventReporter.reportPath(
            "read_float_erix_show", mapOf(
                "book1" to targetBookId,
                "book2" to (book?.bookId ?: -1L)
            )
        )
    }

    fun refreshTheme() {
        applyTheme()
    }
}
