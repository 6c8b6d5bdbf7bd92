package com.daltedex.literaturemodule.book.store.flow.net

import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.library.network.RetrofitClient
import com.daltedex.literaturemodule.book.category.activate.BookCategoryRequest
import com.daltedex.literaturemodule.book.category.activate.BookCategoryResponse
import com.daltedex.literaturemodule.book.store.flow.model2.StoreNewArrivalsRequest
import com.daltedex.literaturemodule.book.store.flow.model2.StoreNewArrivalsResponse
import io.reactivex.Observable

/** Store requests made straight from screens: new arrivals and the books of one category tag. */
object StoreFlowApi {

    private val service: StoreFlowService
        get() = RetrofitClient.mRetrofit.create(StoreFlowService::class.java)

    fun fetchNewArrivals(): Observable<JLHttpBaseResBean<StoreNewArrivalsResponse>> =
            service.fetchNewArrivals(StoreNewArrivalsRequest())

    fun fetchBookCategory(tag: String): Observable<JLHttpBaseResBean<BookCategoryResponse>> =
            service.fetchBookCategory(BookCategoryRequest(category = tag))
}
