/*
 * Model contract for book store data, each method returning an RxJava Observable: the store result
 * for a channel and gender, recommended books for a set of ids, and hot-label books fetched by
 * rank or by recommendation.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.store.v2.data.BookStoreHotLabelBooksResult;
import com.daltedex.literaturemodule.book.store.v2.data.StoreResult;
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult;

import io.reactivex.Observable;

public interface BookStoreModel extends MvpModel {

    Observable<StoreResult> fetchStoreResult(final int channelId, int gender, int androidType);

    /**
     * Here gender is a String, while fetchStoreResult takes it as an int.
     */
    Observable<RecommendBooksResult> fetchRecommendByIds(int androidType, String gender, long[] ids, int channelId);

    Observable<BookStoreHotLabelBooksResult> fetchStoreRankBooks(String ntu, String nid, int tagId, int classId);

    Observable<BookStoreHotLabelBooksResult> fetchRecommendHotLabelBooks(String ntu, String nid, int tagId, int count);
}
