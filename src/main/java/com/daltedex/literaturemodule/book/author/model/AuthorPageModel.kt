/*
 * Fetches an author's page data and single book details as RxJava Observables from one Retrofit
 * BookService. fetchAuthorBooks passes the response through JLHttpTransformer and then unwraps its
 * data. fetchBookInfo turns a response without a book into an error signal instead of emitting a
 * value. Each model instance creates its own service.
 */
package com.daltedex.literaturemodule.book.author.model

import com.daltedex.dialer.base.account.Account2
import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.network.RetrofitClient
import com.daltedex.literaturemodule.book.author.contract.AuthorModel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.author.AuthorPageRequest
import com.daltedex.literaturemodule.data.net.author.AuthorPageResult
import com.daltedex.literaturemodule.data.net.module.book.BookResponse
import com.daltedex.literaturemodule.data.net.service.BookService
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class AuthorPageModel : BaseModel(), AuthorModel {

    private val bookService: BookService = RetrofitClient.mRetrofit.create(BookService::class.java)

    override fun fetchAuthorBooks(authorName: String, authorId: String): Observable<AuthorPageResult> {
        return bookService.authorPage(AuthorPageRequest(authorName, authorId))
            .compose(JLHttpTransformer())
            .map(ResponseDataMapper)
    }

    override fun fetchBookInfo(id: Long): Observable<Book> {
        // The token is read when the request is built, so each call uses the current account
        // token.
        return bookService.fetchBookInfo(Account2.getToken(), id, 0, "v2")
            .flatMap(BookResponseMapper)
    }

    private object ResponseDataMapper : Function<JLHttpBaseResBean<AuthorPageResult>, AuthorPageResult> {
        override fun apply(t: JLHttpBaseResBean<AuthorPageResult>): AuthorPageResult {
            // If data is null, the !! throws, and RxJava's map delivers that exception as onError.
            return t.data!!
        }
    }

    private object BookResponseMapper : Function<BookResponse, ObservableSource<out Book>> {
        override fun apply(t: BookResponse): ObservableSource<out Book> {
            // flatMap lets a missing result or book become an error that carries the server's code
            // and message, instead of a thrown exception.
            return if (t.result?.book == null) {
                Observable.error(JLHttpException(t.resultCode, t.errMsg))
            } else {
                Observable.just(t.result!!.book)
            }
        }
    }
}
