/*
 * Declares the search presenter actions: keyword search that also carries an NtuSearchModel,
 * loading hot tags and the page flow, and keyword prediction.
 */
package com.daltedex.literaturemodule.search.contract;

import com.cloud.noveltracer.search.NtuSearchModel;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface SearchPresenter extends MvpLifecycle {
    void searchBook(String kw, NtuSearchModel ntuSearchModel);
    void loadHotSearchTags();
    void loadSearchFlow();
    void predictSearch(String kw);
}
