/*
 * Named reader themes, each tying one PageColor palette to seven more resource ids for text,
 * chapter headings, background, marks and paragraph selection. Each constant passes these by
 * position to the private constructor, which stores them in final fields that the getters return
 * unchanged. Several themes share a palette: CREAM_YELLOW and DEFAULT both use PageColor.YELLOW,
 * and NIGHT uses PageColor.BLACK.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.daltedex.literaturemodule.R;

public enum PageStyle {
    /**
     * Identical to DEFAULT except for the sixth argument, the background drawable
     * bg_read_style_cream_coloured.
     */
    CREAM_YELLOW(
            PageColor.YELLOW,
            R.color.read_yellow_01,
            R.color.read_yellow_03,
            R.color.read_yellow_02,
            R.color.read_yellow_20,
            R.drawable.bg_read_style_cream_coloured,
            R.color.read_yellow_para_selection,
            R.color.read_yellow_para_selection_dark
    ),
    /**
     * Its font, chapter, background and mark ids equal PageColor.YELLOW's color1, color3, color2
     * and color20. BLUE keeps the same correspondence with PageColor.BLUE.
     */
    DEFAULT(
            PageColor.YELLOW,
            R.color.read_yellow_01,
            R.color.read_yellow_03,
            R.color.read_yellow_02,
            R.color.read_yellow_20,
            R.drawable.bg_read_style_yellow,
            R.color.read_yellow_para_selection,
            R.color.read_yellow_para_selection_dark
    ),
    BLUE(
            PageColor.BLUE,
            R.color.read_blue_01,
            R.color.read_blue_03,
            R.color.read_blue_02,
            R.color.read_blue_20,
            R.drawable.bg_read_style_blue,
            R.color.read_blue_para_selection,
            R.color.read_blue_para_selection_dark
    ),
    /**
     * Unlike DEFAULT and BLUE, the mark id is a separate _20_mark resource rather than the
     * palette's color20. GREEN does the same.
     */
    PINK(
            PageColor.PINK,
            R.color.read_pink_01,
            R.color.read_pink_03,
            R.color.read_pink_02,
            R.color.read_pink_20_mark,
            R.drawable.bg_read_style_pink,
            R.color.read_pink_para_selection,
            R.color.read_pink_para_selection_dark
    ),
    GREEN(
            PageColor.GREEN,
            R.color.read_green_01,
            R.color.read_green_03,
            R.color.read_green_02,
            R.color.read_green_20_mark,
            R.drawable.bg_read_style_green,
            R.color.read_green_para_selection,
            R.color.read_green_para_selection_dark
    ),
    /**
     * Uses one id for both font and chapter color and one for both background color and mark
     * color, so neither pair can differ without changing these arguments.
     */
    WHITE(
            PageColor.WHITE,
            R.color.read_white_main_01,
            R.color.read_white_main_01,
            R.color.read_white_cover_01,
            R.color.read_white_cover_01,
            R.drawable.bg_read_style_white,
            R.color.read_white_para_selection,
            R.color.read_white_para_selection_dark
    ),
    /**
     * Pairs the BLACK palette with black-family ids in every slot, including both paragraph
     * selection colors.
     */
    NIGHT(
            PageColor.BLACK,
            R.color.read_black_01,
            R.color.read_black_04,
            R.color.read_black_02,
            R.color.read_black_20,
            R.drawable.bg_read_style_night,
            R.color.read_black_para_selection,
            R.color.read_black_para_selection_dark
    );

    private final int bgColor;
    private final int bgRes;
    private final int chapterColor;
    private final int fontColor;
    private final int markColor;
    private final PageColor pageColor;
    private final int paragraphSelectionColor;
    private final int paragraphSelectionDarkColor;

    /**
     * In every constant, the fourth argument, stored in bgColor, is an R.color id, and the sixth,
     * stored in bgRes, is an R.drawable id. Go by these argument values when resolving the two
     * fields.
     */
    private PageStyle(
            @ColorRes PageColor pageColor,
            @ColorRes int fontColor,
            @ColorRes int chapterColor,
            @DrawableRes int bgColor,
            @ColorRes int markColor,
            @ColorRes int bgRes,
            int paragraphSelectionColor,
            int paragraphSelectionDarkColor
    ) {
        this.pageColor = pageColor;
        this.fontColor = fontColor;
        this.chapterColor = chapterColor;
        this.bgColor = bgColor;
        this.markColor = markColor;
        this.bgRes = bgRes;
        this.paragraphSelectionColor = paragraphSelectionColor;
        this.paragraphSelectionDarkColor = paragraphSelectionDarkColor;
    }

    public final int getBgColor() {
        return this.bgColor;
    }

    public final int getBgRes() {
        return this.bgRes;
    }

    public final int getChapterColor() {
        return this.chapterColor;
    }

    public final int getFontColor() {
        return this.fontColor;
    }

    public final int getMarkColor() {
        return this.markColor;
    }

    /**
     * Returns the theme's full palette for lookups beyond the seven ids held here. DEFAULT and
     * CREAM_YELLOW return the same constant.
     */
    public final PageColor getPageColor() {
        return this.pageColor;
    }

    public final int getParagraphSelectionColor() {
        return this.paragraphSelectionColor;
    }

    public final int getParagraphSelectionDarkColor() {
        return this.paragraphSelectionDarkColor;
    }
}
