package com.daltedex.literaturemodule.search.contract;

import com.cloud.noveltracer.search.NtuSearchModel;
import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.search.bean.HotSearchTag;

import java.util.List;

/**
 * The search screen as its presenter sees it: hot tags, loading, results, no result and error.
 */
public interface SearchView extends MvpView {
    void showHotSearch(List<HotSearchTag> result);

    void showSearchLoading();

    void showSearchResults(List<Book> result, String keyword, NtuSearchModel model);

    void showNoResult(String keyword, NtuSearchModel model);

    void showError();
}
