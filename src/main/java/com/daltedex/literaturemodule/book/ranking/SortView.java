/*
 * Sort-screen view with one callback that renders a FetchBookSortResult.
 */
package com.daltedex.literaturemodule.book.ranking;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.net.module.sort.FetchBookSortResult;

public interface SortView extends MvpView{

    void showSortResult(FetchBookSortResult sortResult);
}
