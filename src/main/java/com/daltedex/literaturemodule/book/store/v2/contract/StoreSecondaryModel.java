/*
 * Model contract that fetches StoreSecondaryData as an RxJava Observable for an int main type and
 * a String secondary type.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryData;

import io.reactivex.Observable;

public interface StoreSecondaryModel  extends MvpModel {


    Observable<StoreSecondaryData> fetchSecondary(int mainType, String secondaryType);

}
