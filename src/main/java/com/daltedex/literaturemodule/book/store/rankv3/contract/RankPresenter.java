/*
 * Presenter contract for the rank screen: it takes the same four arguments as
 * RankModel.loadRankTable and adds the MvpLifecycle hooks.
 */
package com.daltedex.literaturemodule.book.store.rankv3.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface RankPresenter extends MvpLifecycle {
    void loadRank(int channel_id, int tag_id, String isMale, int sub_id);
}
