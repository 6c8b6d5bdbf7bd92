/*
 * View contract that receives either a NewRankResultV2 from a rank load or a call with no data
 * when the load fails.
 */
package com.daltedex.literaturemodule.book.store.rankv3.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2;

public interface RankView extends MvpView {

    void showRankResult(NewRankResultV2 result);

    void showLoadError();
}
