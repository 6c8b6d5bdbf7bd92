/*
 * Converts between pixels, dp and sp using the app context's display metrics, and caches the
 * screen width when the class loads.
 */
package com.daltedex.literaturemodule.utils;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.daltedex.dialer.base.baseutil.AppUtils;

import java.util.Locale;

public class ScreenUtils {
    private static int screenWidth;

    static {
        Build.MODEL.toLowerCase(Locale.US);
        // Runs on first use of the class, so getScreenWidth returns that reading unless
        // initScreenWidth is called again.
        initScreenWidth();
    }

    public static void initScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) AppUtils.getContext().getSystemService("window")).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int pxToSp(float px) {
        // Adds 0.5 before the cast so the result rounds: 31 px at scaledDensity 2 is 15.5, which
        // becomes 16.
        return (int) ((px / AppUtils.getContext().getResources().getDisplayMetrics().scaledDensity) + 0.5f);
    }

    public static int dpToPx(float dp) {
        // Rounds the same way: 3 dp at density 1.5 is 4.5, which becomes 5.
        return (int) ((dp * AppUtils.getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int dipToPx(int dip) {
        // The cast truncates, so 3 dp at density 1.5 gives 4, unlike dpToPx.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, AppUtils.getContext().getResources().getDisplayMetrics());
    }
}
