/*
 * Maps each of three page styles to one drawable resource id, returned by getDrawable3. ReadTheme
 * pairs each constant with its namesake.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local;

import androidx.annotation.DrawableRes;

import com.daltedex.literaturemodule.R;

public enum PageDrawable {
    WHITE(R.drawable.read_white_icon_3),
    YELLOW(R.drawable.read_yellow_icon_3),
    BLACK(R.drawable.read_black_icon_3);

    private final int drawable3;

    PageDrawable(@DrawableRes int drawable3) {
        this.drawable3 = drawable3;
    }

    public final int getDrawable3() {
        return drawable3;
    }
}
