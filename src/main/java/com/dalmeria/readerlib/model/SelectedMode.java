/*
 * Integer bit flags that combine with OR; DEFAULT is zero, so hasMode(x, DEFAULT) is always true.
 */
package com.dalmeria.readerlib.model;

public final class SelectedMode {
    public static final int DEFAULT = 0;
    public static final int PARAGRAPH_MARK = 4;
    public static final int LISTEN = 2;
    public static final SelectedMode INSTANCE = new SelectedMode();
    public static final int PARAGRAPH_COMMENT = 1;

    private SelectedMode() {
    }

    public static boolean hasMode(int selectedMode, int mode) {
        return (selectedMode & mode) == mode;
    }

    public static int append(int src, int target) {
        return target | src;
    }

    public static int removeMode(int src, int mode) {
        // mode ^ -1 flips every bit of mode; removeMode(5, 1) gives 5 & ~1 = 4, keeping
        // PARAGRAPH_MARK.
        return src & (mode ^ -1);
    }
}
