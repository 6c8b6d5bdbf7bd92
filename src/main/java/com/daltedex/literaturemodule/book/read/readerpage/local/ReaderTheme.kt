/*
 * Supplies the reader library's text, mark, background, header and footer colours, paragraph
 * selection colours, page background bitmap and page mode, all taken from the page style and page
 * mode stored in ReaderSettings. applyTheme runs at construction and through refresh, and it reads
 * each colour resource from the current PageStyle. The override setters change one field only
 * until the next apply. Only the cream-yellow style gets a background bitmap; all other styles
 * clear it.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.ResUtils
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.page.PageMode

class ReaderTheme constructor(): ReadTheme() {

    override fun setTextColor(mTextColor: Int) {
        this.mTextColor = mTextColor
    }

    override fun setMarkTextColor(mMarkTextColor: Int) {
        this.mMarkTextColor = mMarkTextColor
    }

    override fun setBgColor(mBgColor: Int) {
        this.mBgColor = mBgColor
    }

    override fun setHeaderColor(mHeaderColor: Int) {
        this.mHeaderColor = mHeaderColor
    }

    override fun setFooterColor(mFooterColor: Int) {
        this.mFooterColor = mFooterColor
    }

    override fun setBgBitmap(bg: Bitmap?) {
        this.mPageBg = bg
    }

    override fun setParagraphSelectionColor(color: Int) {
        this.mParagraphSelectionColor = color
    }

    override fun setParagraphSelectionDarkColor(color: Int) {
        this.mParagraphSelectionDarkColor = color
    }

    override fun setPageMode(mode: PageMode) {
        this.mPageMode = mode
    }

    /**
     * Ordinal of the page style used by the last applyTheme call, which is the only place that
     * writes it.
     */
    var styleIndex: Int = 0
        private set

    /** Re-reads the theme from ReaderSettings after the page style changed. */
    fun refresh() = applyTheme()

    /**
     * 设置当前的阅读主题
     */
    fun applyTheme() {
        mTextColor =
            ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getFontColor())
        mMarkTextColor = ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getMarkColor())
        mBgColor = ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getBgColor())
        mHeaderColor = ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getChapterColor())
        mFooterColor = ResUtils.getColor(ReaderSettings.getInstance().pageStyle.getChapterColor())
        // A new bitmap is built on every apply with the cream-yellow style; with any other style
        // the bitmap is set to null.
        mPageBg = if (ReaderSettings.getInstance().pageStyle == PageStyle.CREAM_YELLOW) {
            createBackgroundBitmap(
                AppMaster.getInstance().mainAppContext!!,
                PageStyle.CREAM_YELLOW.bgRes
            )
        } else {
            null
        }
        styleIndex = ReaderSettings.getInstance().pageStyle.ordinal
        mParagraphSelectionColor =
            ResUtils.getColor(ReaderSettings.getInstance().pageStyle.paragraphSelectionColor)
        mParagraphSelectionDarkColor =
            ResUtils.getColor(ReaderSettings.getInstance().pageStyle.paragraphSelectionDarkColor)
        mPageMode = ReaderSettings.getInstance().pageMode
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_4444 bitmap, which uses half the
     * memory of ARGB_8888 but has lower colour depth. The drawable must have a positive intrinsic
     * width and height, or createBitmap throws.
     */
    fun createBackgroundBitmap(context: Context, drawableId: Int): Bitmap {
        // Throws if the resource cannot be loaded as a drawable.
        val drawable = ContextCompat.getDrawable(context, drawableId)!!
        val result =
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_4444
            )
        val canvas = Canvas(result)
        // Bounds match the whole canvas, so the drawable fills the bitmap exactly.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return result
    }

    init {
        applyTheme()
    }

}
