/*
 * Callback interface that reports a new page number or a new chapterOid value.
 */
package com.daltedex.literaturemodule.book.serial;

public interface PositionListener {
    void onPageChanged(int page);
    void onChapterChanged(int chapterOid);
}
