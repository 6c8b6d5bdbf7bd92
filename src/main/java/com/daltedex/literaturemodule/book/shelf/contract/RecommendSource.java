/*
 * Model contract whose loadRecommendBooks returns an RxJava Observable of RecommendBooksResult. It
 * takes the same channel, token, scene and book id arguments as the presenter.
 */
package com.daltedex.literaturemodule.book.shelf.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult;

import io.reactivex.Observable;

public interface RecommendSource extends MvpModel {
    public abstract Observable<RecommendBooksResult> loadRecommendBooks(int channel, String token, String scene, long[] book_ids);
}
