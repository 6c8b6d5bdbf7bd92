package com.dalmeria.readerlib.page;

import com.dalmeria.readerlib.model.ChapterData;
import com.dalmeria.readerlib.model.PageData;
import com.dalmeria.readerlib.model.ParagraphData;
import com.dalmeria.readerlib.model.WordData;

import java.util.List;

import kotlin.Pair;

/**
 * Hooks that can replace the result at three stages. They take a single page and return a page.
 * They take a chapter and return its word list. They take the full page and paragraph lists and
 * return a kotlin Pair of both.
 */
public interface PageInterceptor {
    PageData pageIntercept(PageData pageData);
    List<WordData> wordIntercept(ChapterData chapterData);
    Pair<List<PageData>, List<ParagraphData>> chapterIntercept(List<PageData> pageList, List<ParagraphData> pageCellList);
}
