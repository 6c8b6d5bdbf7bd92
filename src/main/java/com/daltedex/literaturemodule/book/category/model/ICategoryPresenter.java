/*
 * Presenter contract that requests a category's books from filter values and tag ids, with a flag
 * for showing a loading indicator.
 */
package com.daltedex.literaturemodule.book.category.model;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface ICategoryPresenter extends MvpLifecycle {

    void requestCategoryBooks(int category, int ntuA, int ntuB, int isFinished, int sortTitle, int wordsSum, boolean showLoading, long[] tag_ids);

}
