/*
 * Presenter contract that requests a category page by id and filter values, plus an isRefresh flag
 * and a nullable isInitLoad flag.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface IStoreCategoryPresenter extends MvpLifecycle {
    public abstract void requestCategory(Integer id, int gender, int sort, int finish, int winWord, int updateTime, int page, boolean isRefresh, Boolean isInitLoad);
}
