package com.daltedex.literaturemodule.book.store.v2.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.MD5Util
import com.daltedex.literaturemodule.book.store.service.StoreSecondaryService
import com.daltedex.literaturemodule.book.store.v2.contract.StoreRecommendModel
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryData
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import io.reactivex.Observable

/** One gender tab of the secondary store screen: its ranking sections and more recommended books. */
class SecondaryStoreModelImpl : BaseModel(), StoreRecommendModel {

    private val service: StoreSecondaryService
        get() = RetrofitClient.mRetrofit.create(StoreSecondaryService::class.java)

    override fun fetchSecondaryData(gender: Int, kind: String?): Observable<StoreSecondaryData> =
            service.fetchStoreRanking(token = AccountUtil.getAuthToken(), gender = gender, kind = kind, api_version = "v1")
                    .map(ResultFunc<StoreSecondaryData>())

    /** count more books after the last shown item (lastNtu). */
    override fun fetchRecommendBooks(count: Int, lastNtu: String?): Observable<RecommendBooksResult> =
            service.fetchRecommendBooks(AccountUtil.getAuthToken(), UserInfoManager.getGender(), lastNtu ?: "",
                    MD5Util.getMD5(AccountUtil.getToken() + System.currentTimeMillis()), null, count)
                    .map(ResultFunc<RecommendBooksResult>())
}
