package com.daltedex.literaturemodule.search.contract;

import com.daltedex.literaturemodule.search.bean.HotSearchTag;
import com.daltedex.literaturemodule.search.bean.SearchFlowResult;
import com.daltedex.literaturemodule.search.bean.SearchPredictResult;
import com.daltedex.literaturemodule.search.bean.SearchResult;

import io.reactivex.l;

import com.daltedex.library.base.contract.MvpModel;

import java.util.List;

public interface SearchApi extends MvpModel {
    l<SearchResult> getSearchResult(String kw);

    l<List<HotSearchTag>> getHotSearchTags();

    l<SearchPredictResult> getSearchPredict(String kw);

    l<SearchFlowResult> getSearchFlow();
}
