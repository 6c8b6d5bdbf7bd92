/*
 * Shows a ranking block with a horizontal row of label chips above a grid of books, plus loading
 * and error states. Layout, book cap, grid orientation and exposure tracking all switch on whether
 * EzUtil reports debug enabled and release not enabled, called the horizontal mode here; otherwise
 * the grid is vertical. bindData must run first: it stores the selection callback and rankings,
 * merges the labels and shows the first ranking's books. Picking a label or tapping the error text
 * hides the grid, shows loading and asks the callback for books, passing this view as the
 * listener. onBooksLoaded then shows them only if their label is still selected.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MarginLayoutParamsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.TagPagerBooksAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.GridExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.RecyclerExposureRecorder
import kotlin.math.abs

/**
 * Inflates its own content in init, acts as the RecorderProvider that hands out exposure recorders
 * for the book grid, and is the BookRankingListener that receives loaded books.
 */
class RankRecWithTagView2(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), RecorderProvider, BookRankingListener {

    /**
     * Both are assigned in init before any click can reach selectLabel, which reads them.
     */
    private lateinit var labelLayoutManager: LinearLayoutManager
    private lateinit var labelAdapter: BaseQuickAdapter<BookLabel, BaseViewHolder>

    private val rvBooks by lazy { this.findViewById<RecyclerView>(R.id.rvBooks) }
    private val rvRankLabels by lazy { this.findViewById<RecyclerView>(R.id.rvRankLabels) }
    private val ivLoading by lazy { this.findViewById<LottieAnimationView>(R.id.ivLoading) }
    private val tvError by lazy { this.findViewById<TextView>(R.id.tvError) }
    private val vLeft by lazy { this.findViewById<View>(R.id.vLeft) }
    private val vRight by lazy { this.findViewById<View>(R.id.vRight) }

    /**
     * Set only by getRecorderHelper outside the horizontal mode, and fed the capped book list on
     * each bind.
     */
    private var bookRecorder: RecyclerExposureRecorder? = null

    /**
     * Set only by getRecorderHelper in the horizontal mode; it is reset on the grid's first layout
     * and records whenever scrolling goes idle.
     */
    private var scrollRecorder: GridExposureRecorder? = null

    private val pagerAdapter by lazy { TagPagerBooksAdapter() }

    /**
     * Receives rankPosition, the selected label, the chosen ranking and this view, so results come
     * back through onBooksLoaded.
     */
    private var onRankSelected: ((Int, BookLabel, Ranking?, BookRankingListener) -> Unit)? = null

    /**
     * LabelAdapter reads this to style chips; dispatchRankSelection maps index 1 to the second
     * ranking and every other index to the first.
     */
    private var selectedIndex = 0
    private var selectedLabel: BookLabel? = null
    private var rankings: List<Ranking>? = null

    /**
     * Down coordinates, kept so later move events can measure drag direction and distance.
     */
    private var lastDownX = 0f
    private var lastDownY = 0f

    /**
     * Stays -1 until bindData supplies the adapter position.
     */
    private var rankPosition = -1

    private val gridDecoration = GridSpacingDecoration()

    init {
        if (EzUtil.isDebugEnabled() && !EzUtil.isReleaseEnabled()){
            // Inflated without a root so it can be added with an explicit 390dp height instead of
            // the XML size.
            View.inflate(context, R.layout.view_store_rank_with_tag_2, null).also { view ->
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(390)).let {
                    addView(view, it)
                }
            }
            // Grid height wraps its rows in this mode.
            rvBooks.apply {
                layoutParams = layoutParams.apply {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            vLeft.visibility = View.VISIBLE
            vRight.visibility = View.VISIBLE
        } else {
            // In this mode the layout is inflated straight into this view.
            View.inflate(context, R.layout.view_store_rank_with_tag_2, this)
            vLeft.visibility = View.GONE
            vRight.visibility = View.GONE

            // The 12dp side margins are subtracted again by GridSpacingDecoration when it splits
            // the free width between columns.
            rvBooks.layoutParams.apply {
                (this as? MarginLayoutParams)?.apply {
                    val dp12 = DimenUtils.dpToPx(12)
                    MarginLayoutParamsCompat.setMarginStart(this, dp12)
                    MarginLayoutParamsCompat.setMarginEnd(this, dp12)
                }
            }
        }

        // Tapping the error text retries the request for the currently selected label.
        tvError.setOnClickListener {
            tvError?.visibility = View.GONE
            dispatchRankSelection()
        }

        rvRankLabels.apply {
            labelLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            layoutManager = labelLayoutManager
            // The adapter gets this view so it can compare each row with selectedIndex while
            // binding.
            val simpleLabelAdapter = LabelAdapter(R.layout.view_store_rank_label_title, this@RankRecWithTagView2, context)

            simpleLabelAdapter.setOnItemClickListener { _, _, position ->
                selectLabel(position)
            }
            labelAdapter = simpleLabelAdapter
            adapter = simpleLabelAdapter
        }
    }

    /**
     * For a move that is more horizontal than vertical, the parent is told not to intercept when
     * the book grid scrolls sideways or the press began within the top 62dp. If the press also
     * began below the label row and the grid cannot scroll sideways, the label row is scrolled by
     * the negated distance from the down point on each move. The event is always passed on to
     * super.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            lastDownX = ev.x
            lastDownY = ev.y
        } else if (ev != null && ev.action == MotionEvent.ACTION_MOVE) {
            if (abs(ev.x - lastDownX) > abs(ev.y - lastDownY)) {
                if (rvBooks.layoutManager?.canScrollHorizontally() == true || lastDownY <= DimenUtils.dpToPx(62)) {
                    if (lastDownY > rvRankLabels.bottom) {
                        if (rvBooks.layoutManager?.canScrollHorizontally() == false) {
                            rvRankLabels.scrollBy(-(ev.x - lastDownX).toInt(), 0)
                        }
                    }
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Each call builds a new recorder for rvBooks and stores it in the field for the current mode.
     * The horizontal mode reports every visible index that falls within pagerAdapter's data as a
     * SHOW action for that book.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        return if (EzUtil.isDebugEnabled() && !EzUtil.isReleaseEnabled()) {
            val listener = object : ExposureListener {
                override fun onExposed(visible: List<Int>?) {
                    visible?.forEach {
                        if (it < pagerAdapter.data.size && it >= 0) {
                            pagerAdapter.data[it].apply {
                                ReadingRecorder.recordReadAction(NtuAction.SHOW, bookId, ntuModel)
                            }
                        }
                    }
                }
            }
            val gridExposureRecorder = GridExposureRecorder(rvBooks, listener)
            scrollRecorder = gridExposureRecorder
            gridExposureRecorder
        } else {
            RecyclerExposureRecorder(rvBooks, pagerAdapter.data).apply {
                bookRecorder = this
            }
        }
    }

    /**
     * Results for a label the user has since left are dropped, so a slow response cannot replace
     * the current list.
     */
    override fun onBooksLoaded(books: List<Book>?, label: BookLabel, rank: Ranking) {
        if (label == selectedLabel) {
            showBooks(books)
        }
    }

    /**
     * Does nothing while no label is set. The callback runs only when there are at least two
     * rankings.
     */
    private fun dispatchRankSelection() {
        selectedLabel?.let { label ->
            rvBooks.visibility = View.INVISIBLE
            showLoading()
            if (rankings?.isNotEmpty() == true && (rankings?.size ?: 0) >= 2) {
                onRankSelected?.invoke(rankPosition, label, if (selectedIndex == 1) rankings!![1] else rankings!![0], this)
            }
        }
    }

    /**
     * ivLoading is found lazily, so the call is safe to repeat; each call restarts the Lottie
     * animation.
     */
    private fun showLoading() {
        ivLoading?.apply {
            visibility = View.VISIBLE
            playAnimation()
        }
    }

    /**
     * Reselecting the current chip does nothing. Otherwise the old and new rows are rebound so
     * their styles swap, the label is stored, the list is nudged at its edges and books are
     * requested.
     */
    private fun selectLabel(position: Int) {
        if (selectedIndex != position) {
            labelAdapter.notifyItemChanged(selectedIndex)
            selectedIndex = position
            labelAdapter.notifyItemChanged(selectedIndex)
            val item = labelAdapter.getItem(position)
            if (item != null) selectedLabel = item
            // Keep a neighbouring label visible next to the selected one at the list edges
            if (labelLayoutManager.findFirstVisibleItemPosition() == position) {
                // For example, when chip 3 is the first visible one, the list scrolls to chip 2;
                // when chip 0 is, it stays at 0.
                val smoothScrollPos = position - 1
                if (smoothScrollPos >= 0) {
                    rvRankLabels.smoothScrollToPosition(smoothScrollPos)
                } else {
                    rvRankLabels.smoothScrollToPosition(position)
                }
            }

            // For example, with 5 chips and chip 4 last visible, there is no chip 5, so the list
            // scrolls to 4 itself.
            if (labelLayoutManager.findLastVisibleItemPosition() == position) {
                val smoothScrollPos = position + 1
                if (smoothScrollPos <= labelAdapter.itemCount - 1) {
                    rvRankLabels.smoothScrollToPosition(smoothScrollPos)
                } else {
                    rvRankLabels.smoothScrollToPosition(position)
                }
            }

            dispatchRankSelection()
        }
    }

    /**
     * Returns early, keeping whatever was shown before, when there are no rankings or the first
     * ranking has no labels.
     */
    fun bindData(item: BookCityEntity, onSelected: ((position: Int, label: BookLabel, ranking: Ranking?, rankingListener: BookRankingListener) -> Unit)?, position: Int) {
        onRankSelected = onSelected
        rankPosition = position

        if (item.rankings.isNullOrEmpty() || item.rankings!![0].labels.isNullOrEmpty()) {
            return
        }

        rankings = item.rankings
         // Combine the labels
        val combinedLabels = item.rankings?.get(0)?.labels!!.toMutableList().apply {
            this[0].name = item.rankings!![0].title
            if ((item.rankings?.size ?: 0) >= 2 && !item.rankings?.get(1)?.labels.isNullOrEmpty()) {
                add(1, item.rankings?.get(1)?.labels!![0].apply {
                    this.name = item.rankings!![1].title
                })
            }
        }

        setLabels(combinedLabels)
        showBooks(item.rankings?.get(0)?.books)
    }

    /**
     * With no labels, the chip row is hidden, the error is shown and a fallback label is set so a
     * retry still has something to send.
     */
    private fun setLabels(list: List<BookLabel>?) {
        if (list.isNullOrEmpty()) {
            rvRankLabels.visibility = View.GONE
            tvError.visibility = View.VISIBLE
            selectedLabel = BookLabel(0, 0, "全部","","")
        } else {
            selectedLabel = list[0]
            rvRankLabels.visibility = View.VISIBLE
            // The index is reset before setNewData so chip 0 binds as selected.
            selectedIndex = 0
            labelAdapter.setNewData(list)
            rvRankLabels.scrollToPosition(0)
        }
    }

    /**
     * Caps the list at 16 books in the horizontal mode and 8 otherwise; shorter or null lists pass
     * through unchanged.
     */
    private fun bindBookList(bookList: List<Book>?) {
        val list =  if (EzUtil.isDebugEnabled() && !EzUtil.isReleaseEnabled()) {
            if (bookList?.isNotEmpty() == true && (bookList.size ?: 0) > 16) {
                bookList.take(16)
            } else {
                bookList
            }
        } else {
            if (bookList?.isNotEmpty() == true && (bookList.size ?: 0) > 8) {
                bookList.take(8)
            } else {
                bookList
            }
        }

        bookRecorder?.updateBooks(list)
        rvBooks.apply {
            val orientation = if (EzUtil.isDebugEnabled() && !EzUtil.isReleaseEnabled()) GridLayoutManager.HORIZONTAL else GridLayoutManager.VERTICAL
            // A fresh layout manager with 4 spans is built on each bind, which also gives it a new
            // firstLayout flag.
            val layoutManager = BooksLayoutManager(this, 4, orientation, context, 4, orientation, false, this@RankRecWithTagView2, list)
            this.layoutManager = layoutManager
            setHasFixedSize(false)
            itemAnimator = null

            // Removing first keeps the shared decoration from being added twice when the grid is
            // bound again.
            if (itemDecorationCount > 0) {
                removeItemDecoration(gridDecoration)
            }
            addItemDecoration(gridDecoration)

            this.adapter = pagerAdapter
            pagerAdapter.setNewData(list)

            // The flag makes sure a slip event is reported only after an idle state that followed
            // real movement. recordCurrent runs on every idle, but only when debug is enabled.
            this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                private var scrolled = false
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if(newState == RecyclerView.SCROLL_STATE_IDLE && EzUtil.isDebugEnabled()) {
                        if (scrolled) {
                            EventReporter.reportValue("path_book_city", "key_book_rank_slip", "slip")
                            scrolled = false
                        }
                        scrollRecorder?.recordCurrent()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    scrolled = true
                }
            })
        }

    }

    /**
     * Stops the animation before hiding it, the reverse of showLoading.
     */
    private fun hideLoading() {
        ivLoading?.apply {
            cancelAnimation()
            visibility = View.GONE
        }
    }

    /**
     * Always ends loading first. A non-empty list binds the grid and hides the error, while an
     * empty or null one shows the error in place of the grid.
     */
    private fun showBooks(books: List<Book>?) {
        hideLoading()
        if (!books.isNullOrEmpty()) {
            rvBooks?.visibility = View.VISIBLE
            bindBookList(books)
            tvError?.visibility = View.GONE
        } else {
            rvBooks?.visibility = View.INVISIBLE
            tvError?.visibility = View.VISIBLE
        }
    }

    // Used to bind labels, which are shown in the recyclerView horizontally.
    private class LabelAdapter(layout: Int, private val owner: RankRecWithTagView2, context: Context) : BaseQuickAdapter<BookLabel, BaseViewHolder>(layout) {

        /**
         * A chip is bold white on the selected background when its position equals selectedIndex,
         * and grey on the normal background otherwise. The last chip gets a 12dp end margin and
         * the others 1dp.
         */
        override fun convert(helper: BaseViewHolder, item: BookLabel?) {
            item?.let { label ->
                helper.apply {
                    setText(R.id.tv_title, label.name)
                    setTypeface(R.id.tv_title, if (owner.selectedIndex == layoutPosition) Typeface.defaultFromStyle(Typeface.BOLD) else Typeface.defaultFromStyle(Typeface.NORMAL))
                    setTextColor(R.id.tv_title, if (owner.selectedIndex == layoutPosition) Color.WHITE else Color.parseColor("#818181"))
                    setBackgroundRes(R.id.tv_title, if (owner.selectedIndex == layoutPosition)  R.drawable.shape_store_rank_label_selected else R.drawable.shape_store_rank_label_normal)
                    getView<View>(R.id.tv_title).layoutParams?.apply {
                        (this as? MarginLayoutParams)?.apply {
                            MarginLayoutParamsCompat.setMarginEnd(this, if (layoutPosition == data.size - 1) DimenUtils.dpToPx(12) else DimenUtils.dpToPx(1))
                        }
                    }
                }
            }
        }
    }

    // Resets the grid exposure recorder once, on the first layout in the horizontal mode.
    private class BooksLayoutManager(private val recyclerView: RecyclerView, spanCountHint: Int, orientationHint: Int, context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean, private val owner: RankRecWithTagView2, bookList: List<Book>?) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {

        /**
         * Stays true until a reset actually happens, so a layout that runs before the recorder
         * exists is retried on the next one.
         */
        private var firstLayout = true

        override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
            super.onLayoutChildren(recycler, state)
            if (firstLayout) {
                if (owner.scrollRecorder != null && EzUtil.isDebugEnabled() && !EzUtil.isReleaseEnabled()) {
                    owner.scrollRecorder?.reset()
                    firstLayout = false
                }
            }
        }
    }

    // Spacing between the book items of the grid.
    private class GridSpacingDecoration() : RecyclerView.ItemDecoration() {

        /**
         * In vertical grids, the width left after the 70dp items and the parent margins is split
         * so every item gets the same total inset. With 4 spans and a 56px gap, columns get
         * left/right of 0/42, 14/28, 28/14 and 42/0. This expects rvBooks to have
         * MarginLayoutParams. The first row gets 16.5dp on top and later rows 20dp. In horizontal
         * grids, each item gets 20dp on top and 12dp on the left, and only positions where
         * position % span equals span - 1 get 12dp on the right.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val layoutManager = parent.layoutManager as? GridLayoutManager
                if (layoutManager != null) {
                    val position = parent.getChildAdapterPosition(view)
                    val spanSize = layoutManager.spanCount
                    if (layoutManager.orientation == RecyclerView.VERTICAL) {
                        val width = DimenUtils.dpToPx(70)
                        val parentLayoutParams = parent.layoutParams
                        val parentMargins = (parentLayoutParams as ViewGroup.MarginLayoutParams)
                        val space = (parent.width - width * spanSize - parentMargins.leftMargin - parentMargins.rightMargin) / (spanSize - 1)
                        val column = position % spanSize
                        val left = column * space / spanSize
                        val right = space - (column + 1) * space / spanSize
                        outRect.top = if (position / spanSize == 0) {
                            DimenUtils.dpToPx(16.5f)
                        } else {
                            DimenUtils.dpToPx(20)
                        }
                        outRect.bottom = 0
                        outRect.left = left
                        outRect.right = right
                    } else {
                        val dp20 = DimenUtils.dpToPx(20)
                        val dp12 = DimenUtils.dpToPx(12)
                        outRect.top = dp20
                        outRect.bottom = 0
                        outRect.left = dp12
                        if (position % spanSize == spanSize - 1){
                            outRect.right = dp12
                        } else {
                            outRect.right = 0
                        }
                    }
                }
        }
    }
}
