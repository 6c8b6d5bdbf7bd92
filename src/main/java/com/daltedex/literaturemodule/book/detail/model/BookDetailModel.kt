/*
 * Supplies book detail data by creating a BookDetailService from the shared Retrofit client and
 * turning its response into an Observable of BookDetailResult.
 */
package com.daltedex.literaturemodule.book.detail.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.literaturemodule.book.detail.service.BookDetailService
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult
import io.reactivex.Observable

class BookDetailModel : BaseModel(), com.daltedex.literaturemodule.book.detail.contract.BookDetailModel {


    private val service: BookDetailService =
        RetrofitClient.mRetrofit.create(BookDetailService::class.java)

    /**
     * The token is read from AccountUtil on every call, not cached, and HttpResultFunc maps the
     * service result to the BookDetailResult the caller receives.
     */
    override fun fetchBookDetail(bookId: Long): Observable<BookDetailResult> {
        return service.fetchBook(AccountUtil.getToken(), bookId, "v3")
            .map(HttpResultFunc())
    }

}
