/*
 * Fetches one page of recommended books: the Retrofit service is created once per model, each call
 * adds the current auth token to the caller's arguments, and HttpResultFunction unwraps the
 * response so subscribers get the RecommendBooksResult.
 */
package com.daltedex.literaturemodule.book.shelf.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResultFunction
import com.daltedex.library.network.RetrofitClient
import com.daltedex.literaturemodule.book.detail.service.BookDetailService
import com.daltedex.literaturemodule.book.shelf.contract.RecommendSource
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import io.reactivex.Observable

class RecommendBooksModel : BaseModel(), RecommendSource {

    private val bookService: BookDetailService = RetrofitClient.mRetrofit.create(BookDetailService::class.java)

    /**
     * The token is read when this method runs, while the request itself waits until the returned
     * Observable is subscribed.
     */
    override fun loadRecommendBooks(
        pn: Int,
        ntu: String,
        nid: String,
        ntuInfo: LongArray)
            : Observable<RecommendBooksResult> = bookService
            .fetchRecommendBooks(AccountUtil.getAuthToken(), pn, ntu, nid, ntuInfo, 6, null)
            .map(HttpResultFunction<RecommendBooksResult>())
}
