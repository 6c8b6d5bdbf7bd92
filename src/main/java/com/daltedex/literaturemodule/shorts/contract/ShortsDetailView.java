/*
 * View contract for a shorts detail screen. It covers loading and error states, then the shorts
 * itself, its episode list and a recommended-books response.
 */
package com.daltedex.literaturemodule.shorts.contract;

import com.daltedex.literaturemodule.data.db.entity.Episodes;
import com.daltedex.literaturemodule.data.db.entity.Shorts;
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp;

import java.util.List;

import com.daltedex.library.base.contract.MvpView;

public interface ShortsDetailView extends MvpView {
    void showShortsLoading();
    void showShortsError();
    void showShorts(Shorts shorts);
    void showEpisodes(List<Episodes> episodeList);
    void showRecommendBooks(ShortsRcdBooksResp rcdBooksResp);
}
