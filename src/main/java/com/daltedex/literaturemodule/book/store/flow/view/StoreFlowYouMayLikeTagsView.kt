/*
 * Shows a horizontal strip of genre tags, a filter-status label with a popup, a "more" button that
 * opens a tag dialog, and a countdown task banner, all kept in step with the shared
 * YouMayLikeModel. Tag taps, popup choices and the dialog callback all lead to updateTags, which
 * refreshes the label and adapter, notifies other listeners through the model, and then asks the
 * FeedInitializer to rebuild feeds. The FeedRefreshView callbacks only set dirty flags; these are
 * applied through post while attached, or else on the next onViewAttached. The countdown runs only
 * while a sticky position is set and the view is attached and visible. Counters in the companion
 * are shared by every instance and limit the show event to one report.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.record.JLRecordLinearLayoutView
import com.daltedex.library.view.textview.DDinProMediumTextView
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeExtraBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.adapter.YouMayLikeBannerTagAdapter
import com.daltedex.literaturemodule.book.store.flow.listener.FeedInitializer
import com.daltedex.literaturemodule.book.store.flow.listener.FeedRefreshView
import com.daltedex.literaturemodule.book.store.flow.model.YouMayLikeModel
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.model2.TagInfo
import com.daltedex.literaturemodule.utils.CenterSmoothScroller
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.delegate.BrowseYMLDelegate

import app.util.dimen.DimenUtils

import kotlinx.coroutines.Job

class StoreFlowYouMayLikeTagsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : JLRecordLinearLayoutView(
    context, attrs
), FeedRefreshView {

    /**
     * Set by setStickyData; after every updateTags it gets initFeeds(true, stickyPosition), and
     * stays null until setStickyData is called.
     */
    private var callback: FeedInitializer? = null

    /**
     * Toggled by onViewAttached and onViewDetached; decides whether pending updates are posted now
     * and whether the timer may start.
     */
    private var attached = false

    /**
     * Starts true in init and is then driven by onVisibilityChanged; it is one of the three
     * conditions for running the timer.
     */
    private var visible = false

    /**
     * Handle returned by BrowseYMLDelegate.startTimer; cancelTimer cancels it and sets it to null.
     */
    private var timerJob: Job? = null

    // Pending updates, applied once the view is attached
    private var statusDirty = false
    /**
     * Rebind the tag adapter to the model's selected tag.
     */
    private var dataDirty = false
    /**
     * Only set by setLoading(true); when applied it replaces the whole list instead of just
     * rebinding, and it is cleared together with dataDirty.
     */
    private var refreshAll = false
    /**
     * Restore the strip to the location stored in the model.
     */
    private var scrollDirty = false

    private var tagAdapter: YouMayLikeBannerTagAdapter? = null

    /**
     * Derived in setStickyData as stickyPosition >= 0. With the default -1 it is false, so the
     * timer never starts and onLoadError refreshes the banner instead.
     */
    private var hasStickyPosition: Boolean = false

    private var stickyPosition: Int = -1

    /**
     * A single instance serves the recycler, the idle-scroll listener, and every scroll restore or
     * jump.
     */
    private val mLayoutManager by lazy {
        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Reused for every jump; updateTags sets targetPosition before each startSmoothScroll.
     */
    private val mTagsScroller by lazy {
        CenterSmoothScroller(context)
    }

    // Draws the part of the top background image that lies below the status bar and title bar
    private fun createBackground(): Drawable {
        val width = ScreenUtil.getScreenWidth()

        // The drawn strip is screen-wide and 77dp tall; parts the image does not cover stay white.
        val height = DimenUtils.dpToPx(77f)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.WHITE)

        val backgroundDrawable = ResUtils.getDrawable(R.drawable.bg_store_flow_top)

        if (backgroundDrawable is BitmapDrawable) {
            val backgroundBitmap = backgroundDrawable.bitmap

            if (backgroundBitmap != null) {
                val backgroundWidth = backgroundBitmap.width
                val backgroundHeight = backgroundBitmap.height

                val statusBarHeight = StatusBarUtil.getStatusBarHeight(context)

                // Screen-space offset where the strip begins, namely the status bar plus a 48dp
                // bar.
                val topPadding = statusBarHeight + DimenUtils.dpToPx(48f)

                // The image is treated as scaled to screen width. For example, a 540px-wide image
                // on a 1080px screen gives scale 2, and a topPadding of 200 then maps to image row
                // 100.
                val scale = width.toFloat() / backgroundWidth

                val dstTop = (topPadding / scale).toInt()

                // If the image ends above the strip, nothing is copied and the strip stays plain
                // white.
                if (dstTop < backgroundHeight) {
                    // The source rows run from the padding to the padding plus the strip height,
                    // clamped to the image's last row.
                    val dstBottom = (((topPadding + height) / scale).toInt()).coerceAtMost(backgroundHeight)

                    val src = Rect(0, dstTop, backgroundWidth, dstBottom)

                    // Height of the scaled image still left below the padding, capped at the strip
                    // height, so a short image is not stretched. Example: height 300 at scale 2
                    // gives 600 - 200 = 400, which is then capped to the strip height.
                    val realHeight = ((backgroundHeight * scale) - (topPadding)).toInt().coerceAtMost(height)

                    val dst = Rect(0, 0, width, realHeight)

                    val paint = Paint().apply {
                        isAntiAlias = true
                        isFilterBitmap = true
                    }

                    canvas.drawBitmap(backgroundBitmap, src, dst, paint)
                }
            }
        }

        return BitmapDrawable(resources, bitmap)
    }

    /**
     * The background is rebuilt only when redraw is true; init never builds it.
     */
    fun setStickyData(callback: FeedInitializer,
                      stickyPosition: Int = -1,
                      redraw: Boolean = false) {
        this.callback = callback
        this.stickyPosition = stickyPosition
        this.hasStickyPosition = (stickyPosition >= 0)

        if (redraw) {
            updateBackground()
        }
    }

    fun updateBackground() {
        val container: ConstraintLayout = findViewById(R.id.root_view)
        container.background = createBackground()
    }

    init {
        // Children must be inflated before initViews looks them up.
        View.inflate(context, R.layout.view_store_flow_you_may_like_tags, this)
        initViews()
        visible = true
    }

    private fun initViews() {
        val adapter = YouMayLikeBannerTagAdapter(arrayListOf())
        // Looks up the tag in the adapter data at the tapped position, and skips entries that are
        // not TagInfo.
        adapter.setOnItemClickListener { _, _, position ->
            tagAdapter?.run {
                (data?.get(position) as? TagInfo)?.let {
                    selectTag(it, position)
                }
            }
        }
        this.tagAdapter = adapter
        val recycler = findViewById<RecyclerView>(R.id.rcy_tags)
        recycler.layoutManager = mLayoutManager
        // With no animator, the frequent notifyDataSetChanged calls redraw items without change
        // animations.
        recycler.itemAnimator = null
        recycler.adapter = tagAdapter

        findViewById<LinearLayout>(R.id.ll_tags_status).apply {
            setOnClickListener { onClickTagStatus() }
        }

        findViewById<AppCompatImageView>(R.id.tv_tags_more).apply {
            setOnClickListener { onClickTagMore() }
        }

        findViewById<RecyclerView>(R.id.rcy_tags).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // The location is broadcast only once a scroll settles. If no view is found
                    // for the first position, its left edge counts as 0.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val position = mLayoutManager.findFirstVisibleItemPosition()
                        val view = mLayoutManager.findViewByPosition(position)
                        // The offset is the first visible item's left edge minus 96dp, so a left
                        // edge of 0 at density 3 gives -288. applyPendingUpdates and bind pass it
                        // back to scrollToPositionWithOffset.
                        val offset = (view?.left ?: 0) - DimenUtils.dpToPx(96f)
                        YouMayLikeModel.notifyOthersLocation(this@StoreFlowYouMayLikeTagsView, Pair(position, offset))
                    }
                }
            })
        }
    }

    private fun selectTag(data: TagInfo, position: Int) {
        // A second tap within 500ms, checked against the fl_tags frame, is dropped; all three
        // click handlers share this check.
        if (DoubleClickChecker.isDoubleClick(500, findViewById<FrameLayout>(R.id.fl_tags))) {
            return
        }

        // Tapping the already-selected tag clears it (status 2); any other tag becomes the
        // selection (status 1).
        val status = if (YouMayLikeModel.getSelectedTag() == data) {
            YouMayLikeModel.selectTag(null)
            2
        } else {
            YouMayLikeModel.selectTag(data)
            1
        }

        // Counts active filters: 1 for a nonzero type, plus 1 if a tag was just selected. Type 2
        // with a new tag gives 2, and deselecting with type 0 gives 0.
        var selectedCount = if (YouMayLikeModel.getSelectedType() > 0) {
            1
        } else {
            0
        }

        if (status == 1) {
            selectedCount += 1
        }

        // The reported position is 1-based, so the first tag is reported as 1.
        EventReporter.reportPath(
            "discover_genres_click", mapOf(
                "tab" to (data.name ?: "empty"),
                "position" to (position + 1),
                "status" to (status),
                "progress" to YouMayLikeModel.getSelectedType(),
                "selection" to selectedCount
            )
        )

        // Rebinds the adapter without replacing its list and without relabeling the filter.
        updateTags(false, true, false)
    }

    private fun onClickTagMore() {
        if (DoubleClickChecker.isDoubleClick(500, findViewById<FrameLayout>(R.id.fl_tags))) {
            return
        }
        (context as? FragmentActivity)?.run {
            YouMayLikeModel.openLikeTagDialog(supportFragmentManager) { filter, adapter, full ->
                this@StoreFlowYouMayLikeTagsView.updateTags(filter, adapter, full)
            }
        }
    }

    private fun onClickTagStatus() {
        if (DoubleClickChecker.isDoubleClick(500, findViewById<FrameLayout>(R.id.fl_tags))) {
            return
        }
        // The popup opens on the current type, and choosing that same type again changes nothing.
        val popup = TagsFilterPopup(findViewById(R.id.ll_tags_status)) { i ->
            if (YouMayLikeModel.getSelectedType() != i) {
                YouMayLikeModel.run {
                    selectType(i)
                    val tag = getSelectedTag()
                    var selectedCount = if (i > 0) {
                        1
                    } else {
                        0
                    }
                    tag?.let {
                        selectedCount += 1
                    }
                    // Unlike selectTag, this report has no position or status.
                    EventReporter.reportPath(
                        "discover_genres_click", mapOf(
                            "tab" to (tag?.name ?: "empty"),
                            "progress" to YouMayLikeModel.getSelectedType(),
                            "selection" to selectedCount
                        )
                    )
                }
                updateTags(true, false, false)
            }
        }
        popup.show(YouMayLikeModel.getSelectedType())
    }

    private fun updateTags(filter: Boolean, adapter: Boolean, full: Boolean) {
        // Type 1 and type 2 each get their own label; any other value falls back to the default
        // string.
        if (filter) {
            findViewById<DDinProSemiBoldTextView>(R.id.tv_tags_status)?.apply {
                val text = when (YouMayLikeModel.getSelectedType()) {
                    1 -> ResUtils.getString2(R.string.joy_store_023)
                    2 -> ResUtils.getString2(R.string.joy_store_024)
                    else -> ResUtils.getString2(R.string.joy_store_022)
                }
                setText(text)
            }
            // Other listeners are told only when the filter changed.
            YouMayLikeModel.notifyOthersInvalidate(this)
        }

        // The adapter block runs only when the adapter flag is true.
        tagAdapter?.takeIf {
            adapter
        }?.run {
            val tag = YouMayLikeModel.getSelectedTag()
            setSelectedTag(tag)
            if (full) {
                // A full update replaces the list with the model's tags; otherwise the current
                // items are just rebound to the new selection.
                setNewData(YouMayLikeModel.getTagsWithSelection())
            } else {
                notifyDataSetChanged()
            }
            YouMayLikeModel.notifyOthersVisibility(this@StoreFlowYouMayLikeTagsView, full)
            tag?.let {
                // The index is looked up in the adapter data after the update. It jumps near the
                // tag first, then finishes with the smooth scroller; a tag that is missing gives
                // -1 and no scroll.
                val position = data.indexOf(tag)
                if (position >= 0) {
                    mLayoutManager.scrollToPosition(position)
                    mTagsScroller.targetPosition = position
                    mLayoutManager.startSmoothScroll(mTagsScroller)
                }
            }
        }
        // Runs after every update, whatever the flags.
        this.callback?.initFeeds(true, stickyPosition)
    }

    private fun refreshYmlTask() {
        // Cancelling first means repeated calls never leave two timers running.
        cancelTimer()

        // With no progress, the banner is hidden and the timer is left stopped.
        val progress = BrowseYMLDelegate.getProgress() ?: run {
            findViewById<LinearLayout>(R.id.ll_yml_task).visibility = View.GONE
            return
        }

        findViewById<LinearLayout>(R.id.ll_yml_task).visibility = View.VISIBLE
        findViewById<DDinProMediumTextView>(R.id.tv_yml_task_timer).apply {
            text = ResUtils.formatString(R.string.joy_welfare_209, progress.first)
        }
        findViewById<DDinProSemiBoldTextView>(R.id.tv_yml_task_reward).apply {
            // The reward is truncated to a whole number by toInt, so 12.7 shows as "+12".
            text = "+${progress.second.toInt()}"
        }

        // Only the sticky instance counts down, and only while attached and visible.
        if (hasStickyPosition && attached && visible) {
            startYMLTimer()
        }
    }

    private fun startYMLTimer() {
        (context as? LifecycleOwner)?.let {
            timerJob = BrowseYMLDelegate.startTimer(
                owner = it,
                onTick = { seconds ->
                    findViewById<DDinProMediumTextView>(R.id.tv_yml_task_timer)?.apply {
                        text = ResUtils.formatString(R.string.joy_welfare_209, seconds)
                    }
                    YouMayLikeModel.notifyOthersRefresh(this@StoreFlowYouMayLikeTagsView)
                },
                onFinish = {
                    cancelTimer()
                    BrowseYMLDelegate.doTask(context) {
                        // Once doTask completes, progress is read again, which may hide the banner
                        // or start a new countdown.
                        refreshYmlTask()
                        YouMayLikeModel.notifyOthersRefresh(this@StoreFlowYouMayLikeTagsView)
                    }
                }
            )
        }
    }

    /**
     * Each flag is cleared right after its work, so a later call only redoes work flagged again.
     */
    private fun applyPendingUpdates() {
        if (statusDirty) {
            findViewById<DDinProSemiBoldTextView>(R.id.tv_tags_status)?.apply {
                val text = when (YouMayLikeModel.getSelectedType()) {
                    1 -> ResUtils.getString2(R.string.joy_store_023)
                    2 -> ResUtils.getString2(R.string.joy_store_024)
                    else -> ResUtils.getString2(R.string.joy_store_022)
                }
                setText(text)
            }
            statusDirty = false
        }
        if (dataDirty) {
            tagAdapter?.let { adapter ->
                adapter.setSelectedTag(YouMayLikeModel.getSelectedTag())
                if (refreshAll) {
                    adapter.setNewData(YouMayLikeModel.getTagsWithSelection())
                } else {
                    adapter.notifyDataSetChanged()
                }
            }
            dataDirty = false
            refreshAll = false
        }
        if (scrollDirty) {
            // Uses the location saved by the idle-scroll listener; if none is stored, the scroll
            // position is left alone.
            YouMayLikeModel.getLocation()?.let { (position, offset) ->
                mLayoutManager.scrollToPositionWithOffset(position, offset)
            }
            scrollDirty = false
        }
    }

    private fun cancelTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Applies the current model state directly, without the dirty flags, and then registers this
     * view with the model as a listener.
     */
    fun bind(data: FlowModule) {
        findViewById<ManropeExtraBoldTextView>(R.id.tv_module_title)?.setText(data.moduleTitle)

        val model = YouMayLikeModel
        findViewById<DDinProSemiBoldTextView>(R.id.tv_tags_status)?.apply {
            val text = when (model.getSelectedType()) {
                1 -> ResUtils.getString2(R.string.joy_store_023)
                2 -> ResUtils.getString2(R.string.joy_store_024)
                else -> ResUtils.getString2(R.string.joy_store_022)
            }
            setText(text)
        }

        tagAdapter?.let { adapter ->
            adapter.setSelectedTag(model.getSelectedTag())
            adapter.setNewData(model.getTagsWithSelection())
        }
        model.getLocation()?.let { (position, offset) ->
            mLayoutManager.scrollToPositionWithOffset(position, offset)
        }
        YouMayLikeModel.addListener(this)
    }

    override fun onViewAttached() {
        // The count is shared by all instances; reportShow needs it to be above zero.
        visibleCount++
        attached = true
        // Applies any updates that arrived while the view was detached.
        if (statusDirty || dataDirty || scrollDirty) {
            applyPendingUpdates()
        }
        refreshYmlTask()
    }

    override fun onViewDetached() {
        visibleCount--
        attached = false
        // Stopping the timer here pairs with refreshYmlTask restarting it on the next attach.
        cancelTimer()
    }

    override fun onLoadMore() {
        // Only marks the status label as dirty. When detached, the work waits for onViewAttached.
        statusDirty = true
        if (attached) {
            post { applyPendingUpdates() }
        }
    }

    override fun setLoading(loading: Boolean) {
        dataDirty = true
        if (loading) {
            // setLoading(true) makes the next apply replace the whole list; false only rebinds,
            // unless an earlier true has not yet been applied.
            refreshAll = true
        }
        if (attached) {
            post { applyPendingUpdates() }
        }
    }

    override fun onRefresh() {
        // Marks the stored scroll location for restoring.
        scrollDirty = true
        if (attached) {
            post { applyPendingUpdates() }
        }
    }

    fun onVisibilityChanged(value: Boolean) {
        this.visible = value

        // Becoming visible refreshes the banner and may restart the timer; hiding stops it.
        if (visible) {
            refreshYmlTask()
        } else {
            cancelTimer()
        }
    }

    /**
     * Both exposure callbacks lead to the same once-only report.
     */
    fun onTagsExposed(arg: String?) {
        reportShow()
    }

    fun onTagsShown(arg: String?) {
        reportShow()
    }

    fun onTagsReset(arg: String?) {
        // Clears the flag shared by all instances, so the next exposure reports again.
        hasReported = false
    }

    override fun onLoadError() {
        // Only an instance with no sticky position refreshes the banner here.
        if (!hasStickyPosition) {
            refreshYmlTask()
        }
    }

    // Reports the show event once while at least one instance is attached
    private fun reportShow() {
        if (visibleCount > 0 && !hasReported) {
            val progress = YouMayLikeModel.getSelectedType()
            val tag = YouMayLikeModel.getSelectedTag()
            EventReporter.reportPath(
                "discover_genres_show", mapOf(
                    "tab" to (tag?.name ?: "empty"),
                    "progress" to progress,
                ))
            // The flag lives in the companion, so a single report covers every instance until
            // onTagsReset or reset clears it.
            hasReported = true
        }
    }

    companion object {
        private var visibleCount = 0

        private var hasReported = false

        /**
         * Clears both shared values; after this, an instance already attached must attach again
         * before reportShow can fire.
         */
        fun reset() {
            visibleCount = 0
            hasReported = false
        }
    }
}
