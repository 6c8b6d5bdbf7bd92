/*
 * Fetches one book list from the store service, sending the current auth token and the list id.
 * Each server response is mapped through ResultFunc into a BookListResult.
 */
package com.daltedex.literaturemodule.book.store.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.core.net.RetrofitHolder
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.literaturemodule.book.store.booklist.BookListResult
import com.daltedex.literaturemodule.book.store.contract.BookListModel as IBookListModel
import com.daltedex.literaturemodule.book.store.service.StoreService

class BookListModel : BaseModel(), IBookListModel {

    /**
     * A single service instance per model is built from the shared Retrofit holder and reused by
     * every call.
     */
    private val service = RetrofitHolder.mRetrofit.create(StoreService::class.java)

    override fun loadBookList(bookListId: String) =
            service.fetchBookList(AccountUtil.getAuthToken(), bookListId)
                    .map(ResultFunc<BookListResult>())
}
