/*
 * View contract for a welfare list: each result arrives with a user id, either as the loaded
 * items, a claimed coin amount or a signal that state loaded.
 */
package com.daltedex.literaturemodule.welfare.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.welfare.bean.WelfareMultiItem;

import java.util.List;

public interface WelfareListCallback extends MvpView {

    void onWelfareListLoaded(long uid, List<WelfareMultiItem> welfareList);

    void onWelfareRewardClaimed(long uid, long coin);

    void onWelfareStateLoaded(long uid);
}
