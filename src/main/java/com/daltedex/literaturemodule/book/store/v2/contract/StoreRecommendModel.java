/*
 * Model contract keyed by a channel id and a type module id, returning either secondary data or
 * recommended books as an RxJava Observable.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryData;
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult;

import io.reactivex.Observable;

public interface StoreRecommendModel extends MvpModel {


    Observable<StoreSecondaryData> fetchSecondaryData(int channelId, String typeModuleId);

    Observable<RecommendBooksResult> fetchRecommendBooks(int channelId, String typeModuleId);

}
