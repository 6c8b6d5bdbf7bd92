/*
 * Data contract for rankings: emits a FetchRankResult for the given toRank value.
 */
package com.daltedex.literaturemodule.book.ranking;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.store.FetchRankResult;

import io.reactivex.Observable;

public interface RankModel extends MvpModel {

    Observable<FetchRankResult> fetchRank(int toRank);
}
