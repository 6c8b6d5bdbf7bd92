/*
 * Thirteen reader text-size steps, each holding a body size, an interval size and a derived title
 * size, all as results of DensityUtils.dp2px computed once when the enum class is initialized.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local;

import com.daltedex.library.utils.DensityUtils;

public enum PageText {
    /**
     * From TEXT1 to TEXT13 the body size rises by 2 dp, from 10 to 34, and the interval by 1 dp,
     * from 9 to 21. The first argument is the body size and the second the interval.
     */
    TEXT1(DensityUtils.Companion.dp2px(10.0F), DensityUtils.Companion.dp2px(9.0F)),
    TEXT2(DensityUtils.Companion.dp2px(12.0F), DensityUtils.Companion.dp2px(10.0F)),
    TEXT3(DensityUtils.Companion.dp2px(14.0F), DensityUtils.Companion.dp2px(11.0F)),
    TEXT4(DensityUtils.Companion.dp2px(16.0F), DensityUtils.Companion.dp2px(12.0F)),
    TEXT5(DensityUtils.Companion.dp2px(18.0F), DensityUtils.Companion.dp2px(13.0F)),
    TEXT6(DensityUtils.Companion.dp2px(20.0F), DensityUtils.Companion.dp2px(14.0F)),
    TEXT7(DensityUtils.Companion.dp2px(22.0F), DensityUtils.Companion.dp2px(15.0F)),
    TEXT8(DensityUtils.Companion.dp2px(24.0F), DensityUtils.Companion.dp2px(16.0F)),
    TEXT9(DensityUtils.Companion.dp2px(26.0F), DensityUtils.Companion.dp2px(17.0F)),
    TEXT10(DensityUtils.Companion.dp2px(28.0F), DensityUtils.Companion.dp2px(18.0F)),
    TEXT11(DensityUtils.Companion.dp2px(30.0F), DensityUtils.Companion.dp2px(19.0F)),
    TEXT12(DensityUtils.Companion.dp2px(32.0F), DensityUtils.Companion.dp2px(20.0F)),
    TEXT13(DensityUtils.Companion.dp2px(34.0F), DensityUtils.Companion.dp2px(21.0F));

    private final int intervalSize;
    private final int textSize;
    private final int titleSize;

    private PageText(int textSize, int intervalSize) {
        this.textSize = textSize;
        this.intervalSize = intervalSize;
        // Title size is the already converted body size plus a separately converted 10 dp. For
        // TEXT4 that is dp2px(16) + dp2px(10).
        this.titleSize = this.textSize + DensityUtils.Companion.dp2px(10.0F);
    }

    public final int getIntervalSize() {
        return this.intervalSize;
    }

    public final int getTextSize() {
        return this.textSize;
    }

    public final int getTitleSize() {
        return this.titleSize;
    }
}
