/*
 * Model contract that supplies the shorts city data as a single RxJava Observable of
 * ShortsCityResult.
 */
package com.daltedex.literaturemodule.shorts.contract;

import com.daltedex.literaturemodule.shorts.bean.ShortsCityResult;

import io.reactivex.Observable;

import com.daltedex.library.base.contract.MvpModel;

public interface ShortsCityDataSource extends MvpModel {
    Observable<ShortsCityResult> getShortsCity();
}
