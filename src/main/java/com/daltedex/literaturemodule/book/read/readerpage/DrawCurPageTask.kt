/*
 * Runnable that, when run, clears ad rendering from the given view, redraws the reader's current
 * page, then marks page drawing as finished on the activity.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.view.View
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.commercial.core.AdViewRenderer
import com.dalmeria.readerlib.ReaderView

internal class DrawCurPageTask(
    private val view: View,
    private val activity: ReaderActivity
): Runnable {

    override fun run() {
        AdViewRenderer.clear(view)
        activity.findViewById<ReaderView>(R.id.view_reader).drawCurPage(true)
        activity.setPageDrawing(false)
    }
}
