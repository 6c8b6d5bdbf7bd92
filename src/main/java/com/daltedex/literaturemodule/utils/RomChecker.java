package com.daltedex.literaturemodule.utils;

import android.os.Build;

public final class RomChecker {
    public static final RomChecker INSTANCE = new RomChecker();

    private RomChecker() {
    }

    /**
     * Returns true only for the "oppo" manufacturer string.
     */
    public final boolean isOppo() {
        return kotlin.text.m.b(Build.MANUFACTURER, "oppo", true);
    }

    /**
     * Either manufacturer string makes this return true.
     */
    public final boolean isHuaweiOrHonor() {
        return kotlin.text.m.b(Build.MANUFACTURER, "huawei", true) || kotlin.text.m.b(Build.MANUFACTURER, "honor", true);
    }
}
