/*
 * Hooks for page building: a per-line call returning an int, a pass that receives and returns a
 * chapter's page list, and a height query.
 */
package com.dalmeria.readerlib.page.parse;

import com.dalmeria.readerlib.model.ChapterData;
import com.dalmeria.readerlib.model.ContentData;
import com.dalmeria.readerlib.model.PageData;

import java.util.List;

public interface PageParseInterceptor {

    int lineIntercept(ChapterData chapter, int pageIndex, int lineIndex, List<ContentData> list, boolean isFirst,int alreadyLineHeight);

    List<PageData> intercept(ChapterData chapter, List<PageData> pages);

    int pageAdHeight();
}
