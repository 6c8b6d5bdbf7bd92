/*
 * Shows a reading guide overlay when the reader page is first attached and the stored flag
 * "is_read_guide" is still unset. onAttachedToWindow checks the flag and makes the view visible
 * but transparent, then fades it in after 300 ms. show() writes the flag at once, so the guide is
 * not shown again even if the user never taps it. A tap anywhere on the overlay reports
 * onGuideAction while the inner guide layout is visible, then hides the view. Set the listener
 * before attach to receive onGuideShown.
 */
package com.daltedex.literaturemodule.book.read.view

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.utils.PrefsManager
import com.daltedex.literaturemodule.R

class ReadGuideView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private var showingGuide = false

    private var guideListener: GuideListener? = null

    interface GuideListener {
        /**
         * 引导显示时回调
         */
        fun onGuideShown(action: Int)

        /**
         * 点击正在显示的引导时回调
         */
        fun onGuideAction(action: Int, firstClick: Boolean, multiPart: Boolean)

        /** A tap on the guide page itself (the reader toggles its menu). */
        fun onGuideClick() {}
    }

    init {
        View.inflate(context, R.layout.layout_read_guide, this)
        // The view starts hidden so it covers nothing until onAttachedToWindow decides from the
        // stored flag.
        visibility = View.GONE
        setOnClickListener(this)
    }

    private fun getShouldShowRead(): Boolean {
        return !PrefsManager.getInstance().getBoolean("is_read_guide", false)
    }

    private fun hide() {
        visibility = View.GONE
    }

    private fun show() {
        visibility = View.VISIBLE
        val clReadGuide = findViewById<View>(R.id.cl_read_guide) as ConstraintLayout
        clReadGuide.visibility = View.VISIBLE
        showingGuide = false
        // The flag is stored when the guide appears, not when it is dismissed.
        PrefsManager.getInstance().putBoolean("is_read_guide", true)
        guideListener?.onGuideShown(0)
    }

    fun isGuideShowing(): Boolean {
        // Both this view and its inner cl_read_guide layout must be VISIBLE. If the inner view is
        // missing, the result is false.
        if (visibility == View.VISIBLE) {
            findViewById<View>(R.id.cl_read_guide)?.let {
                return it.visibility == View.VISIBLE
            }
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        showingGuide = getShouldShowRead()
        if (showingGuide) {
            // Alpha is set to 0 before show() makes the view VISIBLE, so nothing flashes before
            // the delayed fade from 0 to 1 starts.
            alpha = 0f
            show()
            Handler().postDelayed({
                ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).start()
            }, 300L)
        } else {
            visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        // The check must run before hide(), because hide() sets visibility to GONE and
        // isGuideShowing would then return false.
        if (isGuideShowing()) {
            guideListener?.onGuideAction(0, true, false)
        }
        hide()
    }

    fun setReadGuideListener(listener: GuideListener?) {
        guideListener = listener
    }
}
