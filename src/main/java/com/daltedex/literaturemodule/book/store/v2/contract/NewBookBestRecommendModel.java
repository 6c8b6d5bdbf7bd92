package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.store.booklist.NewBookBestRecommendListResult;

import io.reactivex.Observable;

/** Loads one page of a channel's best new books. */
public interface NewBookBestRecommendModel extends MvpModel {
    Observable<NewBookBestRecommendListResult> loadNewBookBestRecommend(int channelId, int page);
}
