package com.daltedex.literaturemodule.book.read.readerpage.local;

import androidx.annotation.ColorRes;

import com.daltedex.literaturemodule.R;

/** Main text colour and cover (page) colour of each reader palette, as colour resource ids (ReadTheme). */
public enum PageReadColor {
    WHITE(R.color.read_white_main_01, R.color.read_white_cover_01),
    YELLOW(R.color.read_yellow_main_01, R.color.read_yellow_cover_01),
    BLACK(R.color.read_black_main_01, R.color.read_black_cover_01);

    private final int mainColor1;
    private final int coverColor1;

    PageReadColor(@ColorRes int mainColor1, @ColorRes int coverColor1) {
        this.mainColor1 = mainColor1;
        this.coverColor1 = coverColor1;
    }

    public int getMainColor1() {
        return mainColor1;
    }

    public int getCoverColor1() {
        return coverColor1;
    }
}
