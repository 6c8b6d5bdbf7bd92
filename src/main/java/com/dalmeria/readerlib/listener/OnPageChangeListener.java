/*
 * Callbacks for chapter changes and errors, page position and count changes, marker lists and
 * chapter lists; chapter ids arrive here as long, while ChapterData reports them as int.
 */
package com.dalmeria.readerlib.listener;

import com.dalmeria.readerlib.model.ChapterData;
import com.dalmeria.readerlib.model.LinkableData;

import java.util.List;

public interface OnPageChangeListener {
    void onChapterChange(long chapterId);

    void onChapterError(long chapterId);

    void onMarkerChange(List<LinkableData> list);

    void onPageChange(int pos);

    void onPageCountChange(int count);

    void requestChapters(List<? extends ChapterData> list);

    void onOpenChapter();

    void onCategoryFinish(List<? extends ChapterData> list);
}
