/*
 * Provides the reader's chapter list and book info by calling BookService, built from the shared
 * Retrofit client, with the current token. Unlike the detail and font models, these calls return
 * the service Observables unmapped, so fetchChapters still yields the HttpResult wrapper and
 * callers must unwrap it.
 */
package com.daltedex.literaturemodule.book.read.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResult
import com.daltedex.literaturemodule.book.read.contract.ChapterModel
import com.daltedex.literaturemodule.data.net.module.book.BookResponse
import com.daltedex.literaturemodule.data.net.module.book.ChapterResult
import com.daltedex.literaturemodule.data.net.service.BookService
import io.reactivex.Observable

class BookChapterModel : BaseModel(), ChapterModel {

    private val service: BookService =
        RetrofitClient.mRetrofit.create(BookService::class.java)

    override fun fetchChapters(
        bookId: Long,
        psge: Int,
        start: Int
    ): Observable<HttpResult<ChapterResult>> {
        // psge and start are forwarded in that order, followed by a fixed 0 and "v3".
        return service.fetchBookChapters(
            AccountUtil.getToken(),
            bookId,
            psge,
            start,
            0,
            "v3"

        )
    }

    override fun fetchBookResponse(bookId: Long): Observable<BookResponse> {
        return service.fetchBookInfo(
            AccountUtil.getToken(),
            bookId,
            0,
            "v2"
        )
    }

}
