/*
 * Shows short messages inside the activity's shorts_toast_container view instead of system toasts,
 * each built from one layout with an optional icon. showView replaces whatever is shown and
 * schedules removal after 2 s. Once 1 s has passed, hideIfExpired lets the caller clear the
 * message sooner. The same hideRunnable instance is both posted and cancelled, so only the latest
 * message's timer stays pending.
 */
package com.daltedex.literaturemodule.shorts.ui

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.shorts.ShortsActivity

class ShortsToast(private val activity: ShortsActivity) {
    private val hideRunnable = Runnable { hideToast() }

    private var isShowing: Boolean = false
    /**
     * The earliest time on the elapsedRealtime clock at which hideIfExpired may remove the
     * message, set to one second after showing.
     */
    private var expireTime: Long = 0

    private fun hideToast() {
        isShowing = false
        val contentView = activity.findViewById<FrameLayout>(R.id.shorts_toast_container)
        // Cancels the pending auto-hide, so a manual hide leaves no timer running.
        contentView.removeCallbacks(hideRunnable)
        contentView.visibility = View.GONE
        contentView.removeAllViews()
    }

    fun showWarningToast() {
        showView(createToastView(ResUtils.getString2(R.string.joy_toast_007), R.drawable.shorts_toast_icon))
    }

    fun showInfoToast() {
        showView(createToastView(ResUtils.getString2(R.string.joy_toast_009), R.drawable.shorts_toast_icon))
    }

    fun showErrorToast() {
        showView(createToastView(ResUtils.getString2(R.string.joy_toast_008), R.drawable.shorts_toast_icon))
    }

    fun showPlainToast() {
        showView(createToastView(ResUtils.getString2(R.string.joy_toast_010)))
    }

    private fun createToastView(content: String, icon: Int? = null): View {
        val inflater = LayoutInflater.from(activity)
        // Inflated with no parent, so the root's layout params are ignored and the container's
        // defaults apply.
        val view = inflater.inflate(R.layout.toast_shorts_normal, null)
        val ivIcon = view.findViewById<ImageView>(R.id.ivIcon)
        if (icon != null) {
            ivIcon.setImageResource(icon)
        } else {
            ivIcon.visibility = View.GONE
        }
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        tvContent.text = content
        return view
    }

    fun showToastForState(checked: Boolean) {
        val text = ResUtils.getString2(if (checked) R.string.joy_toast_013 else R.string.joy_toast_012)
        showView(createToastView(text))
    }

    private fun showView(view: View) {
        val contentView = activity.findViewById<FrameLayout>(R.id.shorts_toast_container)
        // Dropping the earlier callback restarts the 2 s window, so a message shown during another
        // one stays for its full time.
        contentView.removeCallbacks(hideRunnable)
        contentView.removeAllViews()
        contentView.addView(view)
        contentView.visibility = View.VISIBLE
        isShowing = true
        expireTime = SystemClock.elapsedRealtime() + 1000L
        contentView.postDelayed(hideRunnable, 2000)
    }

    fun hideIfExpired(force: Boolean = false) {
        // && binds tighter than ||. So force hides even when nothing is showing, while without
        // force the message must be both showing and past expireTime.
        if (isShowing && SystemClock.elapsedRealtime() >= expireTime || force) {
            hideToast()
        }
    }
}
