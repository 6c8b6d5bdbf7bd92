package com.daltedex.literaturemodule.book.read.readerpage.bean;

/** One reading position the reader saves: chapter, byte offset into it, and whether the book was finished. */
public class ReadRecord {
    private int chapterId;
    private int byteOffset;
    private boolean bookFinished;

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getByteOffset() {
        return byteOffset;
    }

    public void setByteOffset(int byteOffset) {
        this.byteOffset = byteOffset;
    }

    public boolean isBookFinished() {
        return bookFinished;
    }

    public void setBookFinished(boolean bookFinished) {
        this.bookFinished = bookFinished;
    }
}
