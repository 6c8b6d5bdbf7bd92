/*
 * A horizontal list that steps itself forward on a timer. AutoPollTask reposts itself every 13
 * seconds and, while both the enabled and running flags hold, advances a target position by 4 and
 * smooth-scrolls to it. setIsrefresh queues a reset, so the next tick starts again from the
 * beginning.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.ViewConfiguration
import java.lang.ref.WeakReference

class AutoPollRecyclerView(context: Context, attrs: AttributeSet?) : HorizontalRecyclerview(context, attrs) {
    private var autoPollEnabled = false
    private var running = false
    internal var placeholderPollTask: PlaceholderPollTask? = null
    internal lateinit var mPaint: Paint
    internal var autoPollTask: AutoPollTask
    private var scrollOffset = 0
    private var refreshPending = false

    /**
     * true刷新
     * @param refresh
     */
    fun setIsrefresh(refresh: Boolean) {
        refreshPending = refresh
    }

    //  RecyclerView 开启开闭 自动滚动
    class AutoPollTask(reference: AutoPollRecyclerView) : Runnable {
        /**
         * Held weakly so that a pending post does not keep a detached view alive; once the
         * reference is cleared, the loop stops.
         */
        private val reference: WeakReference<*> = WeakReference(reference)
        override fun run() {
            val view = reference.get() as AutoPollRecyclerView?
            if (view != null && view.autoPollEnabled && view.running) {
                if (view.refreshPending) {
                    view.scrollOffset = 0
                    view.setIsrefresh(false)
                }
                // Targets run 4, 8, 12 and so on; after a refresh the offset is zeroed first, so
                // the next target is 4.
                view.scrollOffset += 4
                view.smoothScrollToPosition(view.scrollOffset)
                // Reposting is what keeps the loop going; a tick with either flag false ends it.
                view.postDelayed(view.autoPollTask, pollInterval)
            }
        }
    }

    class PlaceholderPollTask : Runnable {
        override fun run() {}
    }

    internal var lastY = 0

    companion object {
        private val pollInterval: Long = 13000L
    }

    init {
        autoPollTask = AutoPollTask(this)
        val viewConfiguration = ViewConfiguration.get(context)
        val touchSlop = viewConfiguration.scaledTouchSlop
    }
}
