package com.daltedex.literaturemodule.book.store.v2.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.MD5Util
import com.daltedex.literaturemodule.book.store.v2.contract.BookStoreModel
import com.daltedex.literaturemodule.book.store.v2.data.BookStoreHotLabelBooksResult
import com.daltedex.literaturemodule.book.store.v2.data.StoreResult
import com.daltedex.literaturemodule.book.store.v2.service.StoreServiceV2
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import io.reactivex.Observable

/** Book city (store v2) requests: channel pages, "you may like" pages, tag rankings and tag books. */
class StoreTabModel : BaseModel(), BookStoreModel {

    private val service: StoreServiceV2
        get() = RetrofitClient.mRetrofit.create(StoreServiceV2::class.java)

    /** One page (pageNumber, from 1) of the channel's sections. */
    override fun fetchStoreResult(pageNumber: Int, channelId: Int, pageSize: Int): Observable<StoreResult> =
            service.fetchBookCity(AccountUtil.getAuthToken(), pageNumber, pageSize, channelId, API_VERSION, "", emptyList())
                    .map(ResultFunc<StoreResult>())

    /** count more recommended books after the item ntu, leaving out readBooks. */
    override fun fetchRecommendByIds(count: Int, ntu: String, readBooks: LongArray, channelId: Int): Observable<RecommendBooksResult> =
            service.fetchBookCityYouLikeMore(AccountUtil.getAuthToken(), UserInfoManager.getGender(), ntu, newNid(), "", readBooks, count)
                    .map(ResultFunc<RecommendBooksResult>())

    override fun fetchStoreRankBooks(ntu: String?, nid: String?, tagId: Int, classId: Int): Observable<BookStoreHotLabelBooksResult> =
            service.fetchStoreRankBooks(AccountUtil.getAuthToken(), ntu ?: "", nid ?: newNid(), tagId, classId, emptyList())
                    .map(ResultFunc<BookStoreHotLabelBooksResult>())

    override fun fetchRecommendHotLabelBooks(ntu: String?, nid: String?, tagId: Int, count: Int): Observable<BookStoreHotLabelBooksResult> =
            service.fetchRecommendHotTagBooks(AccountUtil.getAuthToken(), ntu ?: "", nid ?: newNid(), count, tagId, 0)
                    .map(ResultFunc<BookStoreHotLabelBooksResult>())

    private fun newNid(): String = MD5Util.getMD5(AccountUtil.getToken() + System.currentTimeMillis())

    companion object {
        private const val API_VERSION = "v3"
    }
}
