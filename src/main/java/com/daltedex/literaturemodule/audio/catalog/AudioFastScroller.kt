/*
 * Draws a draggable thumb beside the chapter list and keeps it in step with the list in both
 * directions. setRecyclerView must be called before the first layout. It registers a scroll
 * listener that moves the thumb and a hierarchy listener that hides the scroller when the items
 * would fit on screen. Dragging the thumb turns the touch into a fraction of the track, which
 * moves the thumb and jumps the list to the matching item. The dragging flag stops list scroll
 * events from moving the thumb while the finger holds it.
 */
package com.daltedex.literaturemodule.audio.catalog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R

class AudioFastScroller @JvmOverloads constructor(context: Context, attr: AttributeSet? = null) : LinearLayout(context, attr) {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLayoutManager: LinearLayoutManager

    private var dragging = false

    /**
     * Estimated row height, used only to decide whether the list is long enough to need the
     * scroller.
     */
    private val itemHeightPx = DimenUtils.dpToPx(46)
    private val thumbWidth = DimenUtils.dpToPx(16)
    private val thumbHeight = DimenUtils.dpToPx(35)
    private val rightPadding = DimenUtils.dpToPx(2.5f)
    private val thumbView = View(context).apply {
        layoutParams = ViewGroup.LayoutParams(thumbWidth, thumbHeight)
        background = ResUtils.getDrawable(R.drawable.shape_audio_catalog_thumb)
    }

    init {
        setPadding(0, 0, rightPadding, 0)
        addView(thumbView)
    }

    private fun syncScrollerFromRecycler() {
        val currentScrollY = mRecyclerView.computeVerticalScrollOffset()
        val recyclerViewHeight = mRecyclerView.computeVerticalScrollExtent()
        val recyclerViewTotalHeight = mRecyclerView.computeVerticalScrollRange()
        // Example: offset 500, extent 1000, range 3000 gives 2000 scrollable pixels and progress
        // 0.25. A list that fits gives progress 0.
        val scrollableHeight = recyclerViewTotalHeight - recyclerViewHeight
        val progress = if (scrollableHeight > 0) currentScrollY.toFloat() / scrollableHeight else 0f
        setScrollerPosition(progress)
    }

    private fun setRecyclerViewPosition(scrollerYPositionPercent: Float) {
        val itemCount = mRecyclerView.adapter?.itemCount ?: 0
        // Example: 0.5 of 40 items scrolls to item 20, and 1.0 is clamped to 39. With no items,
        // the upper clamp gives -1 and the lower clamp lifts it to 0.
        val scrollToPosition = (scrollerYPositionPercent * itemCount)
            .coerceAtMost(itemCount - 1f).coerceAtLeast(0f)
        mLayoutManager.scrollToPositionWithOffset(scrollToPosition.toInt(), 0)
    }

    private fun setScrollerPosition(scrollerYPositionPercent: Float) {
        // Example: a 335px view with a 35px thumb leaves a 300px track, so 0.25 puts the thumb at
        // 75. A view shorter than the thumb clamps it to 0.
        val thumbHeightMax = height - thumbHeight
        thumbView.y = (thumbHeightMax * scrollerYPositionPercent)
            .coerceAtMost(thumbHeightMax.toFloat()).coerceAtLeast(0f)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        // A new touch listener is set on each layout and replaces the previous one on the thumb.
        attachTouchListener()
        // Skipped in the layout editor, where no RecyclerView has been attached.
        if (!isInEditMode) syncScrollerFromRecycler()
    }

    fun setRecyclerView(recyclerView: RecyclerView, layoutManager: LinearLayoutManager) {
        this.mRecyclerView = recyclerView
        this.mLayoutManager = layoutManager
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Ignored while dragging, so the thumb follows the finger rather than the list
                    // it is driving.
                    if (shouldSyncScroller()) syncScrollerFromRecycler()
                }
            }
        )
        updateVisibility()
        // Child views are added and removed as the list lays out and recycles, so visibility is
        // re-checked whenever the item set changes.
        recyclerView.setOnHierarchyChangeListener(object :
            ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                updateVisibility()
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                updateVisibility()
            }
        })
    }

    private fun shouldSyncScroller(): Boolean {
        // With no children laid out, the scroll metrics are not meaningful yet.
        return !dragging && mRecyclerView.childCount > 0
    }

    private fun updateVisibility() {
        val itemCount = mRecyclerView.adapter?.itemCount ?: 0
        if (itemCount <= 0) super.setVisibility(View.INVISIBLE)
        else {
            // Example: 10 items at about 46dp each are compared with the list's height; if they
            // fit, no scroller is needed.
            if (itemHeightPx * itemCount <= mRecyclerView.height) {
                super.setVisibility(View.INVISIBLE)
            } else {
                super.setVisibility(View.VISIBLE)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachTouchListener() {
        thumbView.setOnTouchListener { _, event: MotionEvent ->
            requestDisallowInterceptTouchEvent(true)
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                dragging = true
                val percentage = computeTouchFraction(event)
                setScrollerPosition(percentage)
                setRecyclerViewPosition(percentage)
                return@setOnTouchListener true
            } else if (event.action == MotionEvent.ACTION_UP) {
                dragging = false
                return@setOnTouchListener true
            }
            false
        }
    }

    private fun computeTouchFraction(event: MotionEvent): Float {
        // getLocationInWindow overwrites both entries, so coordinates[1] becomes this view's top.
        val coordinates = intArrayOf(0, thumbView.y.toInt())
        getLocationInWindow(coordinates)
        val relativeTouchX = event.rawY - coordinates[1]
        // Example: top at 200, touch at 350, 300px track gives 0.5. Touches beyond the track give
        // values outside 0..1, which the position setters clamp.
        return relativeTouchX / (height - thumbHeight)
    }
}
