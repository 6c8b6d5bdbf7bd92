/*
 * Data contract for category listings as CategoryResult streams: one query by tab with a string
 * model argument, and one by conditions that adds gender, nid and tag ids.
 */
package com.daltedex.literaturemodule.book.category.model;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.category.CategoryResult;

import io.reactivex.Observable;

public interface CategoryModel extends MvpModel {

    Observable<CategoryResult> fetchBooksByTab(int category, int isFinished, int sortTitle, int wordSum, int page, String ntu, String model);

    Observable<CategoryResult> fetchBooksByCond(int gender, int category, int isFinished, int sortTitle, int wordSum, int page, String ntu, String nid, long[] tag_ids);
}
