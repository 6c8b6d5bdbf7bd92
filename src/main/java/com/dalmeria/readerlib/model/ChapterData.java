/*
 * Abstract chapter source with text content, title, and int chapter and book ids.
 */
package com.dalmeria.readerlib.model;

public abstract class ChapterData {
    public abstract String getChapterContent();

    public abstract int getChapterId();

    public abstract String getChapterTitle();

    public abstract int getBookId();
}
