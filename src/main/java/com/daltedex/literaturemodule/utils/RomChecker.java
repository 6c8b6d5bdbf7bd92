/*
 * Compares the device manufacturer string with fixed names, ignoring case.
 */
package com.daltedex.literaturemodule.utils;

import android.os.Build;

public final class RomChecker {
    public static final RomChecker INSTANCE = new RomChecker();

    private RomChecker() {
    }

    public static boolean isOppo() {
        return kotlin.text.StringsKt.equals(Build.MANUFACTURER, "oppo", true);
    }

    /**
     * True for either of two manufacturer names; because the match ignores case, upper or mixed
     * case also counts.
     */
    public static boolean isHuaweiOrHonor() {
        return kotlin.text.StringsKt.equals(Build.MANUFACTURER, "huawei", true) || kotlin.text.StringsKt.equals(Build.MANUFACTURER, "honor", true);
    }
}
