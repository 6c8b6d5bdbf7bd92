/*
 * Callback for the current chapter changing to a new Chapter, or becoming unavailable.
 */
package com.daltedex.literaturemodule.audio.listener;

import com.daltedex.literaturemodule.data.db.entity.Chapter;

public interface ChapterListener {
    void onChapterChanged(Chapter newChapter);

    void onChapterUnavailable();
}
