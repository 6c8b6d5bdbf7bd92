/*
 * Runnable that, when run, passes the last stored page index and anchor point to the subclass's
 * performLongClick; set both beforehand, since run reads whatever values the fields hold at that
 * moment.
 */
package com.dalmeria.readerlib.paragraph;

public abstract class CheckForLongPress implements Runnable {

    /**
     * Boxed, so it stays null until setCurPageIndex is called, and performLongClick can then
     * receive null.
     */
    private Integer curPageIndex;

    private float mX;

    private float mY;

    public final Integer getCurPageIndex() {
        return this.curPageIndex;
    }

    public void run() {
        performLongClick(this.curPageIndex, this.mX, this.mY);
    }

    public void setAnchor(float x, float y) {
        this.mX = x;
        this.mY = y;
    }

    public final void setCurPageIndex(Integer curPageIndex) {
        this.curPageIndex = curPageIndex;
    }

    public abstract void performLongClick(Integer pageIndex, float x, float y);
}
