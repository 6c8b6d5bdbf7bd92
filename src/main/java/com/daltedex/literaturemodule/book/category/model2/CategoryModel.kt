package com.daltedex.literaturemodule.book.category.model2

import com.daltedex.dialer.base.account.Account2
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResultFunc as RetrofitNetworkWrapper
import com.daltedex.literaturemodule.book.category.CategoryResult
import com.daltedex.literaturemodule.book.category.CategoryService
import io.reactivex.Observable

class CategoryModel : BaseModel(), com.daltedex.literaturemodule.book.category.model.CategoryModel {

    private val service: CategoryService = RetrofitClient.mRetrofit
        .create(CategoryService::class.java)

    /**
     * The token is read on each call, so an account change applies to the next request; page size
     * is fixed at 10.
     */
    override fun fetchBooksByCond(gender: Int, classificationId: Int, wordsNum: Int, bookIsFinished: Int, sortTitle: Int, page: Int, ntu: String, nid: String, tags: LongArray): Observable<CategoryResult> {
        val token = Account2.getToken()
        return service.getBookInfoByTab(token, gender, classificationId, wordsNum, bookIsFinished, sortTitle, page, 10, ntu, nid,tags,"v6")
                .map(RetrofitNetworkWrapper<CategoryResult>())
    }

    override fun fetchBooksByTab(gender: Int, classificationId: Int, wordsNum: Int, bookIsFinished: Int, sortTitle: Int, ntu: String, nid: String): Observable<CategoryResult> {
        val token = Account2.getToken()
        // This call has no page argument, and passes sortTitle before bookIsFinished, the reverse
        // of fetchBooksByCond.
        return service.getAudioBookInfoByTab(token, gender, classificationId, wordsNum, sortTitle, bookIsFinished, 10, ntu, nid,"v1")
                .map(RetrofitNetworkWrapper<CategoryResult>())
    }
}
