/*
 * Model contract that, given a shorts id, loads either the shorts entity itself or its recommended
 * books, each as an RxJava Observable.
 */
package com.daltedex.literaturemodule.shorts.contract;

import com.daltedex.literaturemodule.data.db.entity.Shorts;
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp;

import io.reactivex.Observable;

import com.daltedex.library.base.contract.MvpModel;

public interface ShortsDataSource extends MvpModel {
    Observable<Shorts> getShorts(long shortId);
    Observable<ShortsRcdBooksResp> getShortsRecommend(long shortId);
}
