/*
 * Lazily creates one shared instance that either paints a view with a fixed warm tint or clears
 * its background; open and close delegate to those two methods.
 */
package com.daltedex.literaturemodule.utils;

import android.graphics.Color;
import android.view.View;

public class ViewBackgroundHelper {
    private static volatile ViewBackgroundHelper instance;

    private ViewBackgroundHelper() {
    }

    /**
     * Double-checked locking; the volatile field lets the outer check see a fully built instance.
     */
    public static ViewBackgroundHelper getInstance() {
        if (instance == null) {
            synchronized (ViewBackgroundHelper.class) {
                if (instance == null) {
                    instance = new ViewBackgroundHelper();
                }
            }
        }
        return instance;
    }

    public void setTintBackground(View target) {
        target.setBackgroundColor(computeTintColor(20));
    }

    /**
     * Clamps level to 10..80 and sets r = level / 80. The only caller passes 20, so r = 0.25 and
     * the color is argb(45, 152, 137, 45).
     */
    private int computeTintColor(int level) {
        int level2;
        if (level < 10) {
            level2 = 10;
        } else if (level > 80) {
            level2 = 80;
        } else {
            level2 = level;
        }
        float r = level2 / 80.0f;
        return Color.argb((int) (r * 180.0f), (int) (200.0f - (190.0f * r)), (int) (180.0f - (170.0f * r)), (int) (60.0f - (r * 60.0f)));
    }

    public void clearBackground(View target) {
        // Color 0 is fully transparent.
        target.setBackgroundColor(0);
    }

    /** Eye care on: the warm tint over the target. */
    public void open(View target) {
        setTintBackground(target);
    }

    /** Eye care off. */
    public void close(View target) {
        clearBackground(target);
    }
}
