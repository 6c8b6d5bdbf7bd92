/*
 * Shows one toast-like view at a time in the toast container of the bound reader activity, on a
 * rounded translucent background whose colour changes in night mode. The activity is held weakly,
 * and the caller binds and unbinds it; with no live activity, showing and removing do nothing. A
 * toast is removed by a delayed task after its duration, or earlier through dismissIfExpired once
 * its one-second minimum has passed.
 */
package com.daltedex.literaturemodule.book.read.readerpage.toast

import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.util.json.DrawableUtil
import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import java.lang.ref.WeakReference

object ToastManager {
    private var activityRef: WeakReference<BaseADReaderActivity>? = null
    private var topOffset = 0 // 非居中显示时额外加上的顶部偏移

    fun bindActivity(activity: BaseADReaderActivity) {
        activityRef = WeakReference(activity)
    }

    fun unbindActivity(activity: BaseADReaderActivity) {
        // Clears the binding only when the same activity unbinds, so a late unbind from an older
        // activity cannot drop a newer binding.
        if (activityRef?.get() == activity) {
            activityRef?.clear()
            activityRef = null
        }
    }

    fun setTopOffset(offset: Int) {
        topOffset = offset
    }

    private var visible = false
    private var showUntil = 0L
    /**
     * The same Runnable is posted and later removed, which lets removeCallbacks cancel a pending
     * dismissal.
     */
    private val dismissTask = Runnable { removeToast() }

    fun showToast(
        toast: View,
        radius: Int = 15,
        gravity: Int = Gravity.CENTER,
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        topMargin: Float = 0f,
        bottomMargin: Float = 0f,
        leftMargin: Float = 0f,
        rightMargin: Float = 0f,
        duration: Long = 3000L
    ) {
        val activity = activityRef?.get() ?: return
        toast.background = if (ReaderSettings.getInstance().isNightMode) {
            DrawableUtil.createBackground(Color.parseColor("#CC535A63"), radius)
        } else {
            DrawableUtil.createBackground(Color.parseColor("#CC000000"), radius)
        }
        val params = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            this.gravity = gravity
            // Non-centred toasts add topOffset, which is already in pixels, to the dp-converted
            // margin: at density 2, topMargin 10f with topOffset 50 gives 70px.
            this.topMargin = if(gravity == Gravity.CENTER)DensityUtils.dp(topMargin) else DensityUtils.dp(topMargin) + topOffset
            this.bottomMargin = DensityUtils.dp(bottomMargin)
            this.leftMargin = DensityUtils.dp(leftMargin)
            this.rightMargin = DensityUtils.dp(rightMargin)
        }
        toast.layoutParams = params

        // The activity's layout must contain this container; if it does not, the lookup returns
        // null and the calls below throw.
        val layout = activity.findViewById<FrameLayout>(R.id.toast_container_skip)
        // Removes any earlier toast and its pending dismissal, so the new toast replaces it and
        // gets its full duration.
        layout.removeAllViews()
        layout.removeCallbacks(dismissTask)
        layout.addView(toast)
        visible = true
        // 至少显示的最小时间
        showUntil = SystemClock.elapsedRealtime() + 1000L
        layout.postDelayed(dismissTask, duration)
    }

    /**
     * Hides the toast early only after its one-second minimum has passed; before that, or when no
     * toast is visible, it does nothing.
     */
    fun dismissIfExpired() {
        if (!visible) return
        if (SystemClock.elapsedRealtime() >= showUntil) {
            dismiss()
        }
    }

    private fun dismiss() {
        visible = false
        removeToast()
    }

    private fun removeToast() {
        // When the activity has been released, nothing is removed and the visible flag is left as
        // it was.
        val activity = activityRef?.get() ?: return
        visible = false
        activity.findViewById<FrameLayout>(R.id.toast_container_skip).removeAllViews()
        activity.findViewById<FrameLayout>(R.id.toast_container_skip).removeCallbacks(dismissTask)
    }
}
