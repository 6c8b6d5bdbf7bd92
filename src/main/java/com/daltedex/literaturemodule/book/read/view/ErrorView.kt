/*
 * A themed error panel with an image, a message and a retry button, whose clicks are forwarded to
 * a RetryListener supplied through bind. Its colours come from ReaderConfig: fixed dark resources
 * in night mode, otherwise the page colours of the current read theme. While attached it is
 * registered with ThemeManager, so onThemeChanged reapplies the colours, and bind also applies
 * them once. The theme argument of bind is not read.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.daltedex.android.veeu.magicbutton.MagicButton
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderConfig
import com.daltedex.literaturemodule.book.read.theme.ReadTheme
import com.daltedex.literaturemodule.book.read.theme.ThemeListener
import com.daltedex.literaturemodule.book.read.theme.ThemeManager

class ErrorView : RelativeLayout, ThemeListener {

    private var errorText: TextView? = null
    private var errorImage: ImageView? = null
    private var retryButton: MagicButton? = null
    private var retryListener: RetryListener? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow, so theme callbacks reach the view only
        // while it is in a window.
        ThemeManager.getInstance().addListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ThemeManager.getInstance().removeListener(this)
    }

    private fun initView(context: Context) {
        // Passing this as the root attaches the inflated children to this view, so the returned
        // view is this layout and the lookups below search its children.
        val view = View.inflate(context, R.layout.layout_read_error, this)
        errorText = view.findViewById(R.id.txt_error)
        errorImage = view.findViewById(R.id.error_img)
        retryButton = view.findViewById(R.id.bnt_retry)
        // The lambda reads retryListener on each click, so a later bind takes effect without
        // setting the listener again, and a null listener makes the click do nothing.
        retryButton?.setOnClickListener { retryListener?.onRetry() }
    }

    fun bind(theme: ReadTheme, retryListener: RetryListener?) {
        this.retryListener = retryListener
        applyTheme()
    }

    override fun onThemeChanged() {
        applyTheme()
    }

    fun applyTheme() {
        // Night mode is checked first and overrides the read theme; the safe calls skip any child
        // whose id was not found.
        if (ReaderConfig.Instance.get().isNightMode()) {
            this.setBackground(StringResources.Companion.getDrawable(R.color.read_black_16))
            errorImage?.setImageResource(R.drawable.read_black_drawable_06)
            errorText?.setTextColor(StringResources.Companion.getColor(R.color.read_black_26))
            retryButton?.setTextColor(ContextCompat.getColor(context, R.color.read_black_21))
            retryButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.read_black_13))
        } else {
            this.setBackground(StringResources.Companion.getDrawable(ReaderConfig.Instance.get().getReadTheme().pageColor.color4))
            errorImage?.setImageResource(ReaderConfig.Instance.get().getReadTheme().pageColor.drawable6)
            errorText?.setTextColor(StringResources.Companion.getColor(ReaderConfig.Instance.get().getReadTheme().pageColor.color1))
            retryButton?.setTextColor(ContextCompat.getColor(context, R.color.white))
            retryButton?.setBackgroundColor(ContextCompat.getColor(context, ReaderConfig.Instance.get().getReadTheme().pageColor.color16))
        }
    }

    interface RetryListener {
        fun onRetry()
    }
}
