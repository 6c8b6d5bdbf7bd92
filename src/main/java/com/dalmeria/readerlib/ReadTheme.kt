/*
 * Abstract holder for a reader's colors, page background bitmap and turn mode, with setters that
 * subclasses implement; the public fields hold the current values and start as 0 colors, no bitmap
 * and SIMULATION.
 */
package com.dalmeria.readerlib

import android.graphics.Bitmap
import com.dalmeria.readerlib.page.PageMode

abstract class ReadTheme {

    var mTextColor = 0
    var mHeaderColor = 0
    var mFooterColor = 0
    var mBgColor = 0
    var mParagraphSelectionColor = 0
    var mParagraphSelectionDarkColor = 0
    var mMarkTextColor = 0
    var mPageBg: Bitmap? = null
    var mPageMode: PageMode = PageMode.SIMULATION

    /** The turn mode; assigning it goes through setPageMode. */
    var pageMode: PageMode
        @JvmName("pageModeValue") get() = mPageMode
        /**
         * Renamed on the JVM because the default setter name would clash with the abstract
         * setPageMode(PageMode) below.
         */
        @JvmName("putPageMode") set(value) {
            setPageMode(value)
        }

    abstract fun setTextColor(textColor: Int)

    abstract fun setHeaderColor(textColor: Int)

    abstract fun setFooterColor(textColor: Int)

    abstract fun setBgColor(bgColor: Int)

    abstract fun setParagraphSelectionColor(color: Int)

    abstract fun setParagraphSelectionDarkColor(color: Int)

    abstract fun setMarkTextColor(color: Int)

    abstract fun setBgBitmap(bg: Bitmap?)

    abstract fun setPageMode(pageMode: PageMode)

}
