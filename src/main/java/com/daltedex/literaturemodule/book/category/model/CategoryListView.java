/*
 * View contract for a paged category list: first results, tab results, appended load-more results,
 * a load-more failure, and a flag for whether more pages remain.
 */
package com.daltedex.literaturemodule.book.category.model;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.category.CategoryResult;

public interface CategoryListView extends MvpView {

    void showBooks(CategoryResult result);

    void showTabBooks(CategoryResult result);

    void setHasMore(boolean hasMore);

    void showMoreBooks(CategoryResult result);
    void showLoadMoreFail();

}
