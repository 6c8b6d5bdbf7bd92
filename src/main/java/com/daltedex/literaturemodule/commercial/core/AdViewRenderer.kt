package com.daltedex.literaturemodule.commercial.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup

/**
 * Draws views the reader shows inside a page (cover, ad and unlock views) into bitmaps the page
 * engine paints, and clears a view's drawing cache before a page is redrawn.
 */
object AdViewRenderer {

    /**
     * Measures and lays out [view] at exactly [width] x [height] (inside [parent]'s padding when
     * one is given) and returns it drawn into a new bitmap; null when the size is empty.
     */
    @JvmStatic
    fun render(parent: ViewGroup?, view: View, width: Int, height: Int): Bitmap? {
        val w = width - (parent?.let { it.paddingLeft + it.paddingRight } ?: 0)
        val h = height - (parent?.let { it.paddingTop + it.paddingBottom } ?: 0)
        if (w <= 0 || h <= 0) return null
        view.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Drops what [view] (and its children) cached for drawing, so the next render is fresh. */
    @JvmStatic
    fun clear(view: View) {
        view.invalidate()
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) clear(view.getChildAt(i))
        }
    }

    /** Takes [view] out of the layout holding it, so it can be added elsewhere. */
    @JvmStatic
    fun detachFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    /** [view] drawn at [width] x [height] over the page background of [theme]. */
    @JvmStatic
    fun renderViewToBitmap(theme: ads.reader.core.theme.AdTheme?, view: View, width: Int, height: Int): Bitmap? {
        val bitmap = render(null, view, width, height) ?: return null
        val color = theme?.backgroundColor() ?: return bitmap
        val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(androidx.core.content.ContextCompat.getColor(view.context, color))
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        bitmap.recycle()
        return out
    }

    /** The book cover view is drawn afresh before it is put on the first page. */
    @JvmStatic
    fun renderCover(view: View) {
        detachFromParent(view)
        clear(view)
    }
}
