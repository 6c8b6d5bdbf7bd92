/*
 * Shows a horizontal strip of books above a large panel for one book, and moves the selection
 * forward every 3000 ms through a main-thread handler. bindData fills the adapter and either
 * starts the cycle or reapplies the current selection. Each tick of cycleSelection flags one book
 * as selected, notifies the adapter, animates the panel to that book and moves selectedPosition
 * on, wrapping to 0. selectedPosition, currentBook and the handler queue are the shared state.
 * Detaching cancels both animations and clears every pending callback, which halts the cycle.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.base.tplog.TLog
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.NewBookManager
import com.daltedex.literaturemodule.book.store.v2.adapter.StoreNewPagerAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.literaturemodule.utils.CountFormatUtils
import com.daltedex.literaturemodule.utils.ScreenUtils
import com.daltedex.literaturemodule.view.AutoPollRecyclerView
import com.daltedex.literaturemodule.view.BookCoverView

import java.util.ArrayList
import java.util.HashMap

class BookStoreNewBookPagerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context,
        attrs), View.OnClickListener {

    private var recyclerView: AutoPollRecyclerView
    /**
     * Runs the cycle ticks and the delayed cover and text swaps on the main thread;
     * onDetachedFromWindow empties it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var adapter: StoreNewPagerAdapter? = null
    private var layoutManager: NtuLinearlayoutManager? = null
    /**
     * Index of the book the next tick will select, not always the one on show. cycleSelection
     * binds it and then advances it, so with 4 books and a value of 3, a tick shows index 3 and
     * leaves 0.
     */
    private var selectedPosition = 0
    /**
     * Last book passed to bindBook; a click on selected_item opens this book's detail page.
     */
    private var currentBook: Book? = null
    /**
     * Both animator sets are kept so a new pulse or title animation can cancel the running one,
     * and so detach can cancel both.
     */
    private var scaleAnimatorSet: AnimatorSet? = null
    private var titleAnimatorSet: AnimatorSet? = null
    /**
     * Created lazily by getCachedView to map view ids to children already found.
     */
    private var viewCache: HashMap<Int, View?>? = null

    init {
        inflate(context, R.layout.layout_store_new_book_pager_view, this)
        recyclerView = findViewById(R.id.rv_book_list)

        getCachedView(R.id.selected_item)!!.setOnClickListener(this)

        adapter = StoreNewPagerAdapter(ArrayList())
        layoutManager = NtuLinearlayoutManager(context, recyclerView)
        layoutManager?.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = layoutManager
        // dipToPx(6) gives each item 6 dp on the right and all but the first 6 dp on the left, so
        // neighbours sit 12 dp apart.
        recyclerView.addItemDecoration(SpacingItemDecoration(ScreenUtils.dipToPx(6)))
        recyclerView.adapter = adapter

        // A click selects the tapped item at once without scheduling another tick, and the running
        // timer chain continues. Because cycleSelection advances the index afterwards, the next
        // tick shows the item after the one tapped.
        adapter?.setOnItemClickListener { _, _, position ->
            selectedPosition = position
            adapter?.data?.let {
                cycleSelection(it, false)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.selected_item -> {
                if (currentBook != null) {
                    val book = currentBook ?: return
                    // Passes the book's id and ntuModel to the detail screen, then records a CLICK
                    // for the same book.
                    ActivityLauncher.startBookDetail(context, BookDetailEntrance(
                            book.bookId, ntuModel = book.ntuModel
                    ), "")
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scaleAnimatorSet?.cancel()
        titleAnimatorSet?.cancel()
        // Passing null removes every pending runnable, so queued ticks and half-done cover or text
        // swaps never run against the detached view.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Requires a non-null adapter list and a non-null books list, since both are dereferenced with
     * !!. The first bind, with an empty adapter, starts the 3000 ms cycle. Later binds keep
     * selectedPosition, switch to that index with animation and schedule another tick. The panel
     * is then filled without animation when the index is in range, and a SHOW is recorded for
     * every book.
     */
    fun bindData(bookCityEntity: BookCityEntity) {
        (getCachedView(R.id.txt_title) as TextView?)?.text = bookCityEntity.title
        val oldData = adapter?.data!!
        if (oldData.isEmpty()) {
            adapter?.setNewData(bookCityEntity.books?.toMutableList())
            adapter?.data?.let { rescheduleCycle(it) }
        } else {
            adapter?.setNewData(bookCityEntity.books?.toMutableList())
            adapter?.data?.let { updateSelection(it) }
        }
        val books = bookCityEntity.books
        // Skips the immediate fill when selectedPosition lies past the end of the new list.
        if (books!!.size > selectedPosition) {
            val book = books[selectedPosition]
            bindBook(book, false)
        }
        bookCityEntity.books?.forEach {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    // 绑定中心书
    private fun bindBook(book: Book, playAnimate: Boolean) {
        // When playAnimate is true, the cover swap at 500 ms lands on the pulse's middle keyframe,
        // where the cover is smallest and dimmest. The title and summary change at 200 ms, while
        // their fade-out is under way. Line breaks are stripped from the description and it is
        // trimmed.
        currentBook = book
        if (playAnimate) {
            val coverView = getCachedView(R.id.bv_book_cover) as BookCoverView
            // 封面缩放并半透明的脉冲动画
            playPulseAnimation(coverView)
            handler.postDelayed({
                // 500ms 后更换封面
                (getCachedView(R.id.bv_book_cover) as BookCoverView).loadCover(book.bookCoverImage)
            }, 500)
            handler.postDelayed({
                // 200ms 后更换书名和简介
                (getCachedView(R.id.txt_book_title) as TextView).text = book.bookTitle
                (getCachedView(R.id.tv_book_summarize) as TextView).text = book.bookDesc?.replace("\n", "")?.trim()
            }, 200)
            playTitleAnimation(getCachedView(R.id.txt_book_title) as TextView)
            playTitleAnimation(getCachedView(R.id.tv_book_summarize) as TextView)
        } else {
            (getCachedView(R.id.bv_book_cover) as BookCoverView).loadCover(book.bookCoverImage)
            (getCachedView(R.id.txt_book_title) as TextView).text = book.bookTitle
            (getCachedView(R.id.tv_book_summarize) as TextView).text = book.bookDesc?.replace("\n", "")?.trim()
        }

        // tag
        val tvTag = getCachedView(R.id.tv_tag) as TextView
        // Both tags are hidden first so that a book without a category or tags does not keep the
        // previous book's labels.
        tvTag.visibility = View.GONE
        val tvTag1 = getCachedView(R.id.tv_tag1) as TextView
        tvTag1.visibility = View.GONE
        val cateName = book.bookBClassificationName
        if (!TextUtils.isEmpty(cateName)) {
            tvTag.visibility = View.VISIBLE
            tvTag.text = cateName
        }
        book.bookTags?.getOrNull(0)?.name?.let {
            if (it.isNotBlank()) {
                tvTag1.visibility = View.VISIBLE
                tvTag1.text = it
            }
        }
        // 完结状态 + 人气
        val popularity = CountFormatUtils.formatLongDetail(book.popularity.toLong())
        // Only a value of exactly 1 counts as finished; any other value picks the other string.
        val finishStr = if (book.bookIsFinished == 1) {
            ResUtils.getString2(R.string.a_00002)
        } else {
            ResUtils.getString2(R.string.a_00001)
        }
        // The text is the finish label, plus " · " and the formatted popularity when that text is
        // not empty.
        val wordsBuilder = StringBuilder()
        wordsBuilder.append(finishStr)
        if (popularity.length > 0) {
            wordsBuilder.append(" · ")
            wordsBuilder.append(popularity)
        }
        (getCachedView(R.id.tv_tag2) as TextView).text = wordsBuilder
    }

    private fun playPulseAnimation(target: View) {
        // Cancelling first keeps two overlapping pulses from fighting over the cover's alpha and
        // scale.
        scaleAnimatorSet?.cancel()

        scaleAnimatorSet = AnimatorSet()

        val alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", 1f, 0.5f, 1f)
        val scaleXAnimator = ObjectAnimator.ofFloat(target, "scaleX", 1f, 0.9f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(target, "scaleY", 1f, 0.9f, 1f)

        scaleAnimatorSet?.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator)
        // Over 1000 ms the keyframes 1, 0.5/0.9 and 1 sit at the start, midpoint and end of
        // progress; bindBook's 500 ms cover swap relies on this.
        scaleAnimatorSet?.duration = 1000
        scaleAnimatorSet?.start()
    }

    private fun playTitleAnimation(target: View) {
        // Title and summary both go through this one field, so each call cancels whatever title
        // animation is still running.
        titleAnimatorSet?.cancel()

        // 创建动画集合
        titleAnimatorSet = AnimatorSet()

        // 透明度动画（闪烁效果）
        val alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f, 0f, 1f)

        // 左右晃动动画
        val originalY = target.translationX
        // The shake is horizontal despite the variable name. It starts and ends at the view's
        // current translationX and swings to -10 and +10 px in between.
        val translateYAnimator = ObjectAnimator.ofFloat(target, "translationX", originalY, -10f, 10f,
                originalY)

        // 组合动画
        titleAnimatorSet?.playTogether(alphaAnimator, translateYAnimator)
        titleAnimatorSet?.duration = 600
        titleAnimatorSet?.start()
    }

    /**
     * Marks selectedPosition without advancing it, unlike cycleSelection, then schedules a tick
     * and binds that book with animation. Requires selectedPosition < books.size.
     */
    private fun updateSelection(books: List<Book>) {
        for (i in books.indices) {
            val book = books[i]
            book.selected = i == selectedPosition
            if (!books[i].selected) {
                // The payload strings reach the adapter's bind with the change, so it can tell a
                // deselected item from the newly selected one.
                adapter?.notifyItemChanged(i, "lastSelected")
            } else {
                adapter?.notifyItemChanged(selectedPosition, "selected")
            }
        }
        rescheduleCycle(books)
        bindBook(books[selectedPosition], true)
    }

    private fun rescheduleCycle(books: List<Book>) {
        // Each call posts one tick 3000 ms ahead using the list given here; later ticks read the
        // adapter's current list again.
        handler.postDelayed({
            cycleSelection(books, true)
        }, 3000)
    }

    /**
     * Requires selectedPosition < books.size. An empty list stops the cycle until a bind brings
     * books. While the module is off or the layout manager is detached, the tick is skipped and
     * retried 3000 ms later.
     */
    private fun cycleSelection(books: List<Book>, needReschedule: Boolean) {
        if (books.isEmpty()) {
            return
        }
        if (!NewBookManager.instance.enabled) {
            adapter?.data?.let { rescheduleCycle(it) }
            return
        }
        // A null layout manager does not count as detached, so it does not block the tick.
        if (layoutManager != null && !layoutManager!!.isAttachedToWindow) {
            adapter?.data?.let { rescheduleCycle(it) }
            return
        }
        for (i in books.indices) {
            val book = books[i]
            book.selected = i == selectedPosition
            if (!books[i].selected) {
                adapter?.notifyItemChanged(i, "lastSelected")
            } else {
                adapter?.notifyItemChanged(selectedPosition, "selected")
            }
        }

        bindBook(books[selectedPosition], true)

        adapter?.markBooksAsNewType(books = books)

        // Advancing after the bind leaves the index on the next book. With 5 books, a tick at 4
        // shows index 4 and resets the index to 0.
        selectedPosition++
        if (selectedPosition >= books.size) {
            selectedPosition = 0
        }
        TLog.info("Timer_test", "mCurrentSelectedPosition=[$selectedPosition]")
        if (needReschedule) {
            // The zero delay queues the reschedule behind work already posted. rescheduleCycle
            // then adds 3000 ms and reads the adapter's list at that moment, so new data is picked
            // up.
            handler.postDelayed({ adapter?.data?.let { rescheduleCycle(it) } }, 0)
        }
    }

    /**
     * Finds a child once and reuses it. A null result is stored, but the next call looks it up
     * again because null counts as a miss.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }


    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect,
                                    view: View,
                                    parent: RecyclerView,
                                    state: RecyclerView.State) {
            // viewLayoutPosition is the item's position at the last layout, so only the first item
            // skips the left inset.
            val params = view.layoutParams as RecyclerView.LayoutParams
            if (params.viewLayoutPosition != 0) {
                outRect.left = spacing
            }
            outRect.right = spacing
        }
    }
}
