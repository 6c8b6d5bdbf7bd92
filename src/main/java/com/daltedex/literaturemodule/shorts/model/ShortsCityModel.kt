/*
 * Implements ShortsCityDataSource by posting an empty JLPurchaseCoinRequest to the shorts city
 * endpoint, sending it through JLHttpTransformer and mapping the response to its data.
 */
package com.daltedex.literaturemodule.shorts.model

import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.literaturemodule.shorts.contract.ShortsCityDataSource
import com.daltedex.literaturemodule.shorts.bean.ShortsCityResult
import com.daltedex.literaturemodule.shorts.service.ShortsService
import io.reactivex.Observable

class ShortsCityModel : BaseModel(), ShortsCityDataSource {
    private val service = RetrofitHolder.mRetrofit.create(ShortsService::class.java)

    /**
     * No parameters are taken; the request carries only what JLPurchaseCoinRequest holds by
     * default.
     */
    override fun getShortsCity(): Observable<ShortsCityResult?> {
        return JLPurchaseCoinRequest().run {
            service.fetchShortsCity(this)
        }.compose(JLHttpTransformer()).map {
            it.data
        }
    }

}
