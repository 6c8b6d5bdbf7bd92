/*
 * Shows the reader's load-error screen and forwards taps on the retry container to a RetryCallback
 * set by the host. Its colours are read from the current ReaderSettings page style only when
 * updateStyle runs. setRetryCallback calls updateStyle, so the view is themed once it is wired up.
 * A later theme or night-mode change shows only after another updateStyle call.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.json.DrawableUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings

class ReadErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private var retryCallback: RetryCallback? = null

    interface RetryCallback {
        fun onRetry()
    }

    init {
        View.inflate(context, R.layout.view_read_error, this)

        // The lambda reads retryCallback at tap time, so taps before setRetryCallback do nothing,
        // and a later setRetryCallback replaces the target without rebinding the listener.
        findViewById<FrameLayout>(R.id.errorRetryContainer)?.setOnClickListener {
            retryCallback?.onRetry()
        }
    }

    fun setRetryCallback(callback: RetryCallback) {
        retryCallback = callback
        updateStyle()
    }

    fun updateStyle() {
        // The background, image and message colours follow the page style in both day and night
        // mode. Only the retry button is switched on the night-mode flag below.
        val style = ReaderSettings.getInstance().pageStyle
        setBackground(ResUtils.getDrawable(style.bgRes))
        findViewById<AppCompatImageView>(R.id.errorImg)?.setImageResource(style.pageColor.drawable6)
        findViewById<ManropeRegularTextView>(R.id.errorTxt)?.setTextColor(ResUtils.getColor(style.fontColor))
        // In night mode the retry button uses fixed dark colours. Otherwise it gets white text on
        // a rounded rectangle tinted with the page style's color16.
        if (ReaderSettings.getInstance().isNightMode) {
            findViewById<ManropeSemiBoldTextView>(R.id.errorRetry)?.setTextColor(ResUtils.getColor(R.color.read_black_21))
            findViewById<FrameLayout>(R.id.errorRetryContainer)?.background = DrawableUtil.getRoundRectDrawable(ResUtils.getColor(R.color.read_black_13), 8)
        } else {
            findViewById<ManropeSemiBoldTextView>(R.id.errorRetry)?.setTextColor(Color.WHITE)
            findViewById<FrameLayout>(R.id.errorRetryContainer)?.background = DrawableUtil.getRoundRectDrawable(ResUtils.getColor(style.pageColor.color16), 8)
        }
    }
}
