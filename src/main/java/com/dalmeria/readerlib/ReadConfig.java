/*
 * Abstract holder of text-layout settings with fixed starting values: text 20, title 40, number
 * and tip fonts 15, line gap 20, title gap 40, paragraph 25, title paragraph 40. The final
 * getM/setM pairs only read or store a field. The abstract setters with the plain names are
 * separate entry points that each subclass must define. Nothing in this class links those setters
 * to the stored fields.
 */
package com.dalmeria.readerlib;

import android.graphics.Typeface;

public abstract class ReadConfig {
    private boolean isWestern;
    private float mTextSize = 20.0f;
    private float mTitleSize = 40.0f;
    private int mNumFontSize = 15;
    private float mTipFontSize = 15.0f;
    private int mLineInterval = 20;
    private int mTitleInterval = 40;
    private int mParagraphSize = 25;
    private float mTitleParagraph = 40.0f;
    private Typeface mTypeface = Typeface.DEFAULT;
    /**
     * Both typefaces start as Typeface.DEFAULT, so the bold one matches the regular one until
     * setMBoldTypeface is called.
     */
    private Typeface mBoldTypeface = Typeface.DEFAULT;

    /**
     * Subclasses define these setters; the fields change only through the final setM* methods, so
     * an implementation must call those for a getter to report the new value.
     */
    public abstract void setLineInterval(int lineInterval);

    public abstract void setNumSize(int numSize);

    public abstract void setParagraphSize(int paragraphSize);

    public abstract void setTextSize(float textSize);

    public abstract void setTitleInterval(int titleInterval);

    public abstract void setTitleParagraphSize(int titleParagraphSize);

    public abstract void setTitleSize(float titleSize);

    public abstract void setTypeface(Typeface typeface);

    /**
     * The flag is false until setWestern(true) is called.
     */
    public final boolean isWestern() {
        return this.isWestern;
    }

    public final void setWestern(boolean western) {
        this.isWestern = western;
    }

    public final float getMTextSize() {
        return this.mTextSize;
    }

    public final void setMTextSize(float textSize) {
        this.mTextSize = textSize;
    }

    public final float getMTitleSize() {
        return this.mTitleSize;
    }

    public final void setMTitleSize(float titleSize) {
        this.mTitleSize = titleSize;
    }

    public final int getMNumFontSize() {
        return this.mNumFontSize;
    }

    public final void setMNumFontSize(int numFontSize) {
        this.mNumFontSize = numFontSize;
    }

    public final float getMTipFontSize() {
        return this.mTipFontSize;
    }

    public final void setMTipFontSize(float tipFontSize) {
        this.mTipFontSize = tipFontSize;
    }

    public final int getMLineInterval() {
        return this.mLineInterval;
    }

    public final void setMLineInterval(int lineInterval) {
        this.mLineInterval = lineInterval;
    }

    public final int getMTitleInterval() {
        return this.mTitleInterval;
    }

    public final void setMTitleInterval(int titleInterval) {
        this.mTitleInterval = titleInterval;
    }

    public final int getMParagraphSize() {
        return this.mParagraphSize;
    }

    public final void setMParagraphSize(int paragraphSize) {
        this.mParagraphSize = paragraphSize;
    }

    public final float getMTitleParagraph() {
        return this.mTitleParagraph;
    }

    public final void setMTitleParagraph(float titleParagraph) {
        this.mTitleParagraph = titleParagraph;
    }

    public final Typeface getMTypeface() {
        return this.mTypeface;
    }

    public final void setMTypeface(Typeface typeface) {
        this.mTypeface = typeface;
    }

    public final Typeface getMBoldTypeface() {
        return this.mBoldTypeface;
    }

    public final void setMBoldTypeface(Typeface typeface) {
        this.mBoldTypeface = typeface;
    }

    /**
     * Here this does nothing and does not touch isWestern; only setWestern changes that flag.
     */
    public void setLanguage(boolean western) {
    }
}
