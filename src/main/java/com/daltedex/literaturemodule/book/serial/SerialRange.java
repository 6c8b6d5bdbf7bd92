/*
 * Mutable start and end integer pair, keyed by the int passed to the AdTheme constructor. Both
 * bounds default to zero and are never checked against each other.
 */
package com.daltedex.literaturemodule.book.serial;

import ads.reader.core.theme.AdTheme;

public final class SerialRange extends AdTheme {
    private int start;
    private int end;

    public SerialRange(int key) {
        super(key);
    }

    public final void setEnd(int end) {
        this.end = end;
    }

    public final void setStart(int start) {
        this.start = start;
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }
}
