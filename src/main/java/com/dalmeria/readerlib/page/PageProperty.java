/*
 * Page geometry in ints: screen size, margins, the top and bottom gaps, and the visible area left
 * for content. The constructor is the only place that derives the visible width and height. The
 * setters just store the value they are given. tipMarginHeight is kept but plays no part in the
 * visible size.
 */
package com.dalmeria.readerlib.page;

public final class PageProperty {
    private int bottomMarginSpace;
    private int marginHeight;
    private int marginWidth;
    private int screenHeight;
    private int screenWidth;
    private int tipMarginHeight;
    private int topMarginSpace;
    private int visibleHeight;
    private int visibleWidth;

    public PageProperty(int screenHeight, int screenWidth, int marginHeight, int tipMarginHeight, int marginWidth, int topGap, int bottomGap) {
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.marginHeight = marginHeight;
        this.tipMarginHeight = tipMarginHeight;
        this.marginWidth = marginWidth;
        this.topMarginSpace = topGap;
        this.bottomMarginSpace = bottomGap;
        // Margins are removed from both sides on each axis, and both gaps come off the height. For
        // a 1080x1920 screen with marginWidth 40, marginHeight 60, topGap 30 and bottomGap 50, the
        // visible size is 1080-80=1000 wide and 1920-120-30-50=1720 high.
        this.visibleWidth = screenWidth - (marginWidth * 2);
        this.visibleHeight = (screenHeight - (marginHeight * 2)) - topGap;
        this.visibleHeight -= bottomGap;
    }

    public final int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Changing a screen, margin or gap value through its setter leaves visibleWidth and
     * visibleHeight as they were. Callers must set those too if they should follow the change.
     */
    public final void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public final int getMarginHeight() {
        return this.marginHeight;
    }

    public final void setMarginHeight(int marginHeight) {
        this.marginHeight = marginHeight;
    }

    public final int getTipMarginHeight() {
        return this.tipMarginHeight;
    }

    public final void setTipMarginHeight(int tipMarginHeight) {
        this.tipMarginHeight = tipMarginHeight;
    }

    public final int getMarginWidth() {
        return this.marginWidth;
    }

    public final void setMarginWidth(int marginWidth) {
        this.marginWidth = marginWidth;
    }

    public final int getVisibleHeight() {
        return this.visibleHeight;
    }

    public final void setVisibleHeight(int visibleHeight) {
        this.visibleHeight = visibleHeight;
    }

    public final int getVisibleWidth() {
        return this.visibleWidth;
    }

    public final void setVisibleWidth(int visibleWidth) {
        this.visibleWidth = visibleWidth;
    }

    public final int getTopMarginSpace() {
        return this.topMarginSpace;
    }

    public final void setTopMarginSpace(int topMarginSpace) {
        this.topMarginSpace = topMarginSpace;
    }

    public final int getBottomMarginSpace() {
        return this.bottomMarginSpace;
    }

    public final void setBottomMarginSpace(int bottomMarginSpace) {
        this.bottomMarginSpace = bottomMarginSpace;
    }
}
