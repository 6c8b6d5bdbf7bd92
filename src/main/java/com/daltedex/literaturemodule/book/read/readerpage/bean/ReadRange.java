/*
 * Mutable holder for two long offsets and a selected flag, each read and written through its own
 * getter and setter with no checks.
 */
package com.daltedex.literaturemodule.book.read.readerpage.bean;

public final class ReadRange {
    /**
     * Both offsets start at 0 and selected starts at false, and nothing keeps startOffset at or
     * below endOffset.
     */
    private long startOffset;
    private long endOffset;
    private boolean selected;

    public final long getEndOffset() {
        return endOffset;
    }

    public final long getStartOffset() {
        return startOffset;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public final void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
}
