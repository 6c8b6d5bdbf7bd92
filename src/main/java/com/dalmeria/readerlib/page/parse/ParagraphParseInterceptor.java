/*
 * Paragraph-level hooks: one gets a chapter's pages and paragraphs, one returns an int for a page
 * and line position, one takes a finished page, and one builds an Android View from ViewData.
 */
package com.dalmeria.readerlib.page.parse;

import android.view.View;

import com.dalmeria.readerlib.model.ChapterData;
import com.dalmeria.readerlib.model.ContentData;
import com.dalmeria.readerlib.model.PageData;
import com.dalmeria.readerlib.model.ParagraphData;
import com.dalmeria.readerlib.model.ViewData;

import java.util.List;

public interface ParagraphParseInterceptor {

    void paragraphIntercept(ChapterData chapter, List<PageData> pages, List<ParagraphData> paragraphs);

    int paragraphFinishIntercept(ChapterData chapter, int pageIndex, int lineIndex, List<ContentData> list, List<ParagraphData> paragraphs);

    void drawPageCompleted(PageData pageData);

    View getView(ViewData viewData);
}
