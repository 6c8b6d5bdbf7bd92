package com.daltedex.literaturemodule.book.store.v2.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.library.network.RetrofitClient
import com.daltedex.literaturemodule.book.store.service.StoreSecondaryService
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryModel
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryData
import io.reactivex.Observable

/** The ranking sections of the secondary store screen, for one gender and ranking kind. */
class StoreOuterApi : BaseModel(), StoreSecondaryModel {

    override fun fetchSecondary(gender: Int, kind: String?): Observable<StoreSecondaryData> =
            RetrofitClient.mRetrofit.create(StoreSecondaryService::class.java)
                    .fetchStoreRanking(token = AccountUtil.getAuthToken(), gender = gender, kind = kind, api_version = "v1")
                    .map(ResultFunc<StoreSecondaryData>())
}
