/*
 * Declares the model side of search as four reactive sources: keyword search results, hot search
 * tags, keyword predictions and the search page flow. Each is delivered as an RxJava Observable.
 */
package com.daltedex.literaturemodule.search.contract;

import com.daltedex.literaturemodule.search.bean.HotSearchTag;
import com.daltedex.literaturemodule.search.bean.SearchFlowResult;
import com.daltedex.literaturemodule.search.bean.SearchPredictResult;
import com.daltedex.literaturemodule.search.bean.SearchResult;

import io.reactivex.Observable;

import com.daltedex.library.base.contract.MvpModel;

import java.util.List;

public interface SearchApi extends MvpModel {
    Observable<SearchResult> getSearchBookResult(String kw);

    Observable<List<HotSearchTag>> getHotSearchTags();

    Observable<SearchPredictResult> getSearchBookPredict(String kw);

    Observable<SearchFlowResult> getSearchFlow();
}
