package com.daltedex.literaturemodule.book.store.v2.service

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.library.network.RetrofitClient
import com.daltedex.literaturemodule.book.store.booklist.NewBookBestRecommendListResult
import com.daltedex.literaturemodule.book.store.service.StoreService
import com.daltedex.literaturemodule.book.store.v2.contract.NewBookBestRecommendModel
import io.reactivex.Observable

/** The best new books of one channel, page by page, from the store's new-book endpoint (every category). */
class NewBookBestRecommendService : BaseModel(), NewBookBestRecommendModel {

    override fun loadNewBookBestRecommend(channelId: Int, page: Int): Observable<NewBookBestRecommendListResult> =
            RetrofitClient.mRetrofit.create(StoreService::class.java)
                    .fetchNewBookBestRecommend(AccountUtil.getAuthToken(), channelId, 0, page)
                    .map(HttpResultFunc<NewBookBestRecommendListResult>())
}
