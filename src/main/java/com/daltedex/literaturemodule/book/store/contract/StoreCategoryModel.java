/*
 * Model contract that loads a StoreCategoryResult for a nullable category id, the filter values
 * and a page number. Unlike the presenter request, it takes no refresh or initial-load flags.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.store.v2.data.StoreCategoryResult;

import io.reactivex.Observable;

public interface StoreCategoryModel extends MvpModel {
    public abstract Observable<StoreCategoryResult> loadCategory(Integer id, int gender, int sort, int finish, int winWord, int updateTime, int page);
}
