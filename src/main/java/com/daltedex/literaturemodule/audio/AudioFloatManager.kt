/*
 * Keeps one floating audio control on top of whichever activity is showing while playback is
 * active. Player state arrives through onStateChanged, which sets isPlaying. On stop it also saves
 * the view's position and discards the view. show and hide then add or remove that view in the
 * activity's content FrameLayout, and both do nothing while isPlaying is false. isPlaying only
 * becomes true after a PAUSED, STARTED or IDLE state, so show displays nothing before one of those
 * arrives. The last container is held weakly, and the view's saved coordinates survive between
 * sessions in floatX and floatY.
 */
package com.daltedex.literaturemodule.audio

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.util.dimen.DimenUtils
import com.daltedex.library.app.AppCompat
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.audio.listener.PlayerListener
import com.daltedex.literaturemodule.audio.utils.AudioConst
import com.daltedex.literaturemodule.audio.view.AudioFloatView
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import java.lang.ref.WeakReference

object AudioFloatManager : PlayerListener {

    /**
     * Held weakly so this singleton does not keep a finished activity's layout alive; it is
     * cleared whenever the view leaves that layout.
     */
    private var parentContainer: WeakReference<FrameLayout>? = null

    private var floatView: AudioFloatView? = null

    /**
     * Top and start margins of the view in pixels; 0 or an off-screen value is replaced with a
     * default in initFloatView.
     */
    private var floatX = 0
    private var floatY = 0

    /**
     * Label from the last show call; it keeps that value until the next show.
     */
    internal var position = "other"

    private var isPlaying = false

    fun show(activity: Activity, position: String) {
        if (!isPlaying) {
            return
        }
        val containLayout = getContentLayout(activity) ?: return
        this.position = position
        attachFloatView(containLayout)
    }

    fun hide(activity: Activity) {
        if (!isPlaying) {
            return
        }
        val containLayout = getContentLayout(activity) ?: return
        val lastContainLayout = this.parentContainer?.get() ?: return

        // Only the container that currently holds the view may remove it, so a hide from another
        // activity leaves the view where it is.
        if (containLayout == lastContainLayout) {
            this.floatView?.let { floatView ->
                if (floatView.isAttachedToWindow || floatView.parent != null) lastContainLayout.removeView(floatView)
            }
            this.parentContainer = null
        }
    }

    private fun initFloatView() {
        if (floatView == null) {
            val maxWidth = ScreenUtil.getScreenWidth(AppCompat.getInstance().context!!)
            val maxHeight = ScreenUtil.getScreenHeight(AppCompat.getInstance().context!!)

            // A missing or off-screen X falls back to 8dp from the start edge.
            if (floatX <= 0 || floatX >= maxWidth) {
                floatX = DimenUtils.dpToPx(8)
            }

            // Example: with no saved Y on a 2000px-tall screen at density 1, floatY becomes 2000 -
            // 184 = 1816, near the bottom.
            if (floatY <= 0 || floatY >= maxHeight) {
                floatY = maxHeight - DimenUtils.dpToPx(184)
            }

            val width = DimenUtils.dpToPx(136)
            val height = DimenUtils.dpToPx(48)
            val frameLayoutParams = FrameLayout.LayoutParams(width, height)
            frameLayoutParams.gravity = Gravity.TOP or Gravity.START
            frameLayoutParams.setMargins(floatX, floatY, 0, 0)

            // Uses the application context, so the view is not tied to the activity it is first
            // shown in.
            floatView = AudioFloatView(AppCompat.getInstance().mainAppContext)
            floatView?.layoutParams = frameLayoutParams
        }
    }

    fun getPosition(): String {
        return position
    }

    /**
     * A null container means a state change: while playing it only makes sure the view exists and
     * returns before attaching; once stopped it saves the position, removes the view and forgets
     * both view and container.
     */
    private fun attachFloatView(newContainLayout: FrameLayout?) {
        var lastContainLayout = this.parentContainer?.get()
        if (isPlaying) {
            initFloatView()
            val safeContainLayout = newContainLayout ?: return

            // A view still sitting in an earlier activity is removed first, because a View can
            // have only one parent at a time.
            if (lastContainLayout != null && safeContainLayout != lastContainLayout) {
                floatView?.let { floatView ->
                    if (floatView.isAttachedToWindow || floatView.parent != null) lastContainLayout.removeView(floatView)
                }
            }

            // Only a detached float view is made visible and added to the new container
            floatView?.let { floatView ->
                (if (floatView.isAttachedToWindow || floatView.parent != null) null else floatView)?.run {
                    for (index in 0..childCount) {
                        getChildAt(index)?.visibility = View.VISIBLE
                    }

                    safeContainLayout.addView(floatView)
                }
            }

            this.parentContainer = WeakReference(safeContainLayout)
        } else {
            floatView?.let { floatView ->
                if (floatView.x != 0F && floatView.y != 0F) {
                    floatX = floatView.mFinalX
                    floatY = floatView.mFinalY
                }

                if ((floatView.isAttachedToWindow || floatView.parent != null)) lastContainLayout?.removeView(floatView)
            }

            floatView = null
            this.parentContainer = null
        }
    }

    private fun getContentLayout(activity: Activity): FrameLayout? {
        return try {
            // The cast throws if the content view is not a FrameLayout; that case yields null and
            // show and hide quietly return.
            activity.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout?
        } catch (ignored: Exception) {
            null
        }
    }

    fun bindBook(book: Book) {
        floatView?.updateBook(book)
    }

    /**
     * Only transitions change anything: repeated STARTED or STOPPED states are ignored, and other
     * states leave isPlaying as it is.
     */
    override fun onStateChanged(state: AudioConst.STATE) {
        when (state) {
            AudioConst.STATE.STOPPED -> {
                if (isPlaying) {
                    isPlaying = false
                    attachFloatView(null)
                }
            }
            AudioConst.STATE.PAUSED, AudioConst.STATE.STARTED, AudioConst.STATE.IDLE -> {
                if (!isPlaying) {
                    isPlaying = true
                    attachFloatView(null)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Updates that arrive before the view is built are dropped, as are the other forwarded calls
     * below.
     */
    override fun onPlayableChanged(hasPlayable: Boolean, isPlaying: Boolean) {
        floatView?.onPlayableChanged(hasPlayable, isPlaying)
    }

    override fun onTimeUpdated(playTime: Long, totalTime: Long) {
        floatView?.onTimeUpdated(playTime, totalTime)
    }

    override fun onChapterChanged(chapter: Chapter, isFirst: Boolean, isLast: Boolean, isHuman: Boolean) {
        floatView?.onChapterChanged(chapter, isFirst, isLast, isHuman)
    }
}
