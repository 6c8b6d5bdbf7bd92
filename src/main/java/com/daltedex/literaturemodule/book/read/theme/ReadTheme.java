/*
 * Bundles, for each theme, the same-named PageReadColor and PageDrawable plus text and background
 * colour resources taken from that PageReadColor. All four are final and fixed when the enum is
 * created, and are read through getters.
 */
package com.daltedex.literaturemodule.book.read.theme;

import androidx.annotation.ColorRes;

import com.daltedex.literaturemodule.book.read.readerpage.local.PageDrawable;
import com.daltedex.literaturemodule.book.read.readerpage.local.PageReadColor;

public enum ReadTheme {
    /**
     * textColor comes from getMainColor1 and bgColor from getCoverColor1 of the same PageReadColor
     * constant, so they always match what getPageReadColor returns.
     */
    WHITE(PageReadColor.WHITE, PageDrawable.WHITE,
           PageReadColor.WHITE.getMainColor1(), PageReadColor.WHITE.getCoverColor1()),
    YELLOW(PageReadColor.YELLOW, PageDrawable.YELLOW,
            PageReadColor.YELLOW.getMainColor1(), PageReadColor.YELLOW.getCoverColor1()),
    BLACK(PageReadColor.BLACK, PageDrawable.BLACK,
           PageReadColor.BLACK.getMainColor1(), PageReadColor.BLACK.getCoverColor1());

    private final PageReadColor pageReadColor;
    private final PageDrawable pageDrawable;
    private final int          textColor;
    private final int          bgColor;

    /**
     * textColor and bgColor are colour resource ids, not resolved ARGB values, so resolve them
     * through a Context before drawing.
     */
    ReadTheme(PageReadColor pageReadColor, PageDrawable pageDrawable, @ColorRes int textColor, @ColorRes int bgColor) {
        this.pageReadColor = pageReadColor;
        this.pageDrawable = pageDrawable;
        this.textColor = textColor;
        this.bgColor = bgColor;
    }

    public final int getBgColor() {
        return bgColor;
    }

    public final PageDrawable getPageDrawable() {
        return pageDrawable;
    }

    public final PageReadColor getPageReadColor() {
        return pageReadColor;
    }

    public final int getTextColor() {
        return textColor;
    }
}
