package com.daltedex.literaturemodule.book.store.flow.net

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.DateUtils2
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowRequest
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowResponse
import com.daltedex.literaturemodule.book.store.flow.model2.StoreNewArrivalsRequest
import com.daltedex.literaturemodule.book.store.flow.model2.StoreSearchSelectResponse
import io.reactivex.Observable

/** Store feed requests (book city feed, ranked selections, end-of-book recommendations). */
object StoreFlowRepository {

    private val service: StoreFlowService
        get() = RetrofitClient.mRetrofit.create(StoreFlowService::class.java)

    fun fetchBookCity(request: StoreFlowRequest): Observable<JLHttpBaseResBean<StoreFlowResponse>> =
            service.fetchBookCity(request)

    fun fetchSearchSelectList(): Observable<JLHttpBaseResBean<StoreSearchSelectResponse>> =
            service.fetchSearchSelectList(StoreNewArrivalsRequest())

    /** Books to recommend after bookId, leaving out the books already finished. */
    fun queryReadFinishRecommend(bookId: Long, finishedBooks: List<Long>): Observable<StoreFlowResponse> =
            service.queryReadFinishRecommend(AccountUtil.getAuthToken(), bookId, finishedBooks,
                    UserInfoManager.getGender(), DateUtils2.gmtOffsetString,
                    CampaignConfig.getBookIdOutsideSpecialRange())
                    .map(HttpResultFunc<StoreFlowResponse>())
}
