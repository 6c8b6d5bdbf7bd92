/*
 * Base FrameLayout for reader ad views. It keeps the view type, tag, height, theme and redraw
 * listener that callers read and set. Subclasses fill mViewHeight, override applyTheme for
 * theming, and may return one view from getTransparentViews. dispatchDraw shows that view only
 * while drawing onto the reader's bitmap canvas.
 */
package com.daltedex.readerad.ui

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout

import com.dalmeria.readerlib.ReaderView

import ads.reader.core.theme.AdTheme
import ads.reader.core.callback.AdDrawListener
import ads.reader.core.callback.BookIdProvider

/**
 * 广告父类，各种样式继承这个去实现
 *
 */
abstract class AdBaseView(context: Context,viewType:Int,viewTag:String):
        FrameLayout(context){

    protected var mViewType:Int=viewType
    protected var mViewTag:String=""
    protected var mViewHeight:Int=0
    protected var mTheme: AdTheme? = null
    protected var mIReDrawView:AdDrawListener?=null

    /**
     * Null when the hosting context does not implement BookIdProvider, so callers must fall back
     * to defaults.
     */
    val readerCall: BookIdProvider?
        get() = (context as? BookIdProvider)

    init {
        this.mViewType=viewType
        this.mViewTag=viewTag
    }

    fun getViewType(): Int {
        return mViewType
    }

    fun getViewHeight(): Int {
        return mViewHeight
    }

    fun setTheme(theme: AdTheme?) {
        mTheme = theme
    }

    fun getReDrawView(): AdDrawListener? {
        return mIReDrawView
    }

    fun setReDrawView(reDrawView: AdDrawListener?) {
        mIReDrawView = reDrawView
    }

    open fun applyTheme(theme: AdTheme?) {}

    /**
     * Runs on every draw pass. The transparent view is VISIBLE only when the canvas hash code
     * equals ReaderView.BitmapCanvasCode, and INVISIBLE for any other canvas or a null canvas.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        getTransparentViews()?.let {
            val bitmapCanvasCode = ReaderView.BitmapCanvasCode
            if (canvas != null && bitmapCanvasCode == canvas.hashCode()){
                 it.visibility= View.VISIBLE
            }else{
                 it.visibility= View.INVISIBLE
            }
        }
        // Visibility is set before the children are drawn, so the change applies to this same
        // pass.
        super.dispatchDraw(canvas)
    }

    /**
     * Null by default, which makes dispatchDraw skip the toggling.
     */
    open fun getTransparentViews(): View? {
        return null
    }
}
