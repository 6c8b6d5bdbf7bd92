/*
 * Declares the screen callbacks a search presenter drives: loading and hide states, error, empty
 * and no-more states, book results with or without a recommend list, predictions and hot tags.
 */
package com.daltedex.literaturemodule.search.contract;

import com.cloud.noveltracer.search.NtuSearchModel;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.search.bean.HotSearchTag;
import com.daltedex.literaturemodule.search.bean.SearchBookBean;
import com.daltedex.literaturemodule.search.bean.SearchPredictBean;

import com.daltedex.library.base.contract.MvpView;

import java.util.List;

public interface SearchResultView extends MvpView {
    void showNoMoreResults();
    void showBookResults(List<? extends Book> books, String kw, NtuSearchModel ntuSearchModel);
    /**
     * Takes the same keyword and NtuSearchModel as showBookResults, plus a separate recommend
     * list.
     */
    void showBookResultsWithRecommend(List<? extends Book> books, List<? extends Book> recommendList, String kw, NtuSearchModel ntuSearchModel);
    void showSearchLoading();
    void hideLoading();
    /**
     * Takes the keyword after the list. showPredictResults instead takes it first and uses
     * SearchBookBean items.
     */
    void showSearchResults(List<SearchPredictBean> predictList, String keyword);
    void showHotSearchTags(List<HotSearchTag> tagList);
    void showSearchError();
    void showSearchEmpty();
    void showPredictResults(String keyword, List<SearchBookBean> predictBookResults);
}
