/*
 * View contract with several ways to show a StoreCategoryResult, as top, list, more or whole
 * category. It also offers an empty state and a refreshing toggle.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.v2.data.StoreCategoryResult;

public interface StoreCategoryView extends MvpView {
    public abstract void showEmpty();

    public abstract void setRefreshing(boolean refreshing);

    public abstract void showCategoryTop(StoreCategoryResult result);

    public abstract void showCategoryList(StoreCategoryResult result);

    public abstract void showCategoryMore(StoreCategoryResult result);

    public abstract void showCategory(StoreCategoryResult result);
}
