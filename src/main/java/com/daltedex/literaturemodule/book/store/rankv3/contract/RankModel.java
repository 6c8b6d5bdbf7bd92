/*
 * Model contract for the rank screen: loadRankTable takes a channel id, tag id, isMale string and
 * sub id and emits a NewRankResultV2 as an RxJava Observable.
 */
package com.daltedex.literaturemodule.book.store.rankv3.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2;

import io.reactivex.Observable;

public interface RankModel extends MvpModel {
    Observable<NewRankResultV2> loadRankTable(int channel_id, int tag_id, String isMale, int sub_id);
}
