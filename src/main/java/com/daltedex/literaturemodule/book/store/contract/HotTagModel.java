/*
 * Model contract that loads hot tags for a gender value as an RxJava Observable.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.hottag.HotTagResult;

import io.reactivex.Observable;

public interface HotTagModel extends MvpModel {
    public abstract Observable<HotTagResult> loadHotTags(int gender);
}
