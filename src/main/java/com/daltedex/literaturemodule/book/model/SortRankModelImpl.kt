/*
 * Supplies ranking data for a sort id by calling the Retrofit-created SortContainerService with
 * the current account's auth token and mapping the response through ResultFunc.
 */
package com.daltedex.literaturemodule.book.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.literaturemodule.book.ranking.RankModel
import com.daltedex.literaturemodule.book.sort.service.SortContainerService
import com.daltedex.literaturemodule.data.net.module.store.FetchRankResult
import io.reactivex.Observable

class SortRankModelImpl : BaseModel(), RankModel {

    /**
     * Created once for each model instance from the shared RetrofitHolder.mRetrofit.
     */
    private val sortService: SortContainerService = RetrofitHolder.mRetrofit.create(SortContainerService::class.java)

    override fun fetchRank(sortId: Int): Observable<FetchRankResult> {
        // The token is read when fetchRank is called, not when the returned Observable is
        // subscribed.
        return sortService.fetchRankBySort(AccountUtil.getAuthToken(), sortId).map(ResultFunc<FetchRankResult>())
    }

}
