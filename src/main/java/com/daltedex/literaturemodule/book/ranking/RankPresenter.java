/*
 * Ranking presenter: lifecycle hooks plus a request for one toRank value.
 */
package com.daltedex.literaturemodule.book.ranking;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface RankPresenter extends MvpLifecycle {

    void requestRank(int toRank);
}
