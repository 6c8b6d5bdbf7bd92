/*
 * Fills the reader library's layout values from the stored reader settings: text and title sizes,
 * line, title and paragraph spacing, and the regular and bold typefaces. Western languages
 * (isWestern) shrink sizes by a small padding and use the bundled Libre fonts; other languages use
 * the stored sizes and the user's custom font for both faces. applyReaderSettings runs at
 * construction and again on every language change, while each single-field setter changes one
 * value only until the next apply.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local

import android.graphics.Typeface
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.LanguageManager
import com.dalmeria.readerlib.ReadConfig

class ReaderConfig : ReadConfig() {

    fun applyReaderSettings() {
        // Western languages subtract 6dp from the stored text and title sizes and 3dp from the
        // spacing size; other languages subtract nothing.
        val defaultPadding = if (isWestern) {
            DensityUtils.dp(6f)
        } else {
            0
        }
        val easyPadding = if (isWestern) {
            DensityUtils.dp(3f)
        } else {
            0
        }
        val spaceSize = if (isWestern) 1.6f else 1.3f
        val pageText = ReaderSettings.getInstance().pageText
        val interval = ReaderSettings.getInstance().lineInterval
        mTextSize = (pageText.textSize - defaultPadding).toFloat()
        mTitleSize = (pageText.titleSize - defaultPadding).toFloat()
        // Example: with intervalSize minus padding of 20px and lineInterval 1.5, the line gap is
        // 30px; toInt drops any fraction.
        mLineInterval = ((pageText.intervalSize - easyPadding) * interval).toInt()
        mTitleInterval = (mTitleSize / 2 * interval).toInt()
        // The paragraph gap follows the adjusted text size: a western text size of 40px at
        // interval 1.0 gives 40 * 1.6 * 1.0 = 64px.
        mParagraphSize = (mTextSize * spaceSize * interval).toInt()
        mTitleParagraph = DensityUtils.dp(40f) * interval
        mNumFontSize = DensityUtils.dp(10f)
        mTipFontSize = DensityUtils.dp(12f).toFloat()
        mTypeface = if (isWestern) {
            ReaderSettings.getInstance().regularTypeface
        } else {
            ReaderSettings.getInstance().customTypeface
        }
        mBoldTypeface = if (isWestern) {
            ReaderSettings.getInstance().boldTypeface
        } else {
            ReaderSettings.getInstance().customTypeface
        }
    }

    /**
     * 切换语言时，使用这个方法更新
     */
    override fun setLanguage(language: Boolean) {
        // Recomputes every derived value, so values set earlier through the single-field setters
        // below are replaced.
        this.isWestern = language
        applyReaderSettings()
    }

    override fun setLineInterval(mLineInterval: Int) {
        this.mLineInterval = mLineInterval
    }

    override fun setNumSize(mNumFontSize: Int) {
        this.mNumFontSize = mNumFontSize
    }

    override fun setParagraphSize(mParagraphSize: Int) {
        this.mParagraphSize = mParagraphSize
    }

    override fun setTextSize(mTextSize: Float) {
        this.mTextSize = mTextSize
    }

    override fun setTitleInterval(mTitleInterval: Int) {
        this.mTitleInterval = mTitleInterval
    }

    override fun setTitleParagraphSize(mTitleParagraph: Int) {
        this.mTitleParagraph = mTitleParagraph.toFloat()
    }

    override fun setTitleSize(mTitleSize: Float) {
        this.mTitleSize = mTitleSize
    }

    override fun setTypeface(face: Typeface) {
        this.mTypeface = face
    }

    /**
     * isWestern is set first because applyReaderSettings uses it to choose paddings, spacing
     * factor and fonts.
     */
    init {
        isWestern = LanguageManager.instance.isEnglishOrSpanish()
        applyReaderSettings()
    }

}
