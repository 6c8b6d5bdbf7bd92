/*
 * Ranking view with a single callback that renders a fetched FetchRankResult.
 */
package com.daltedex.literaturemodule.book.ranking;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.net.module.store.FetchRankResult;

public interface RankView extends MvpView {


    void showRankResult(FetchRankResult rankResult);
}
