/*
 * Sends a user action on a short episode and fetches the short trailer through ShortsService. Each
 * call builds a ShortTrailerReq, sends it through JLHttpTransformer, and maps the response to its
 * data payload.
 */
package com.daltedex.literaturemodule.shorts.model

import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerReq
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerResp
import com.daltedex.literaturemodule.shorts.service.ShortsService
import io.reactivex.Observable

class ShortsActionModel : BaseModel() {
    private val service = RetrofitHolder.mRetrofit.create(ShortsService::class.java)
    /**
     * The short id, episode id and action string all go into one request body; the caller
     * subscribes to the returned Observable to get the resulting ShortTrailerResp.
     */
    fun sendShortsAction(shortsId: Long, episodeId: Int, action: String): Observable<ShortTrailerResp> {
        return ShortTrailerReq().apply {
            setShortsId(shortsId)
            setEpisodeId(episodeId)
            setActionType(action)
        }.run {
            service.doShortsAction(this)
        }.compose(JLHttpTransformer()).map {
            it.data
        }
    }

    /**
     * The request is sent with no fields set.
     */
    fun fetchTrailer(): Observable<ShortTrailerResp> {
        return ShortTrailerReq().run {
            service.fetchShortTrailer(this)
        }.compose(JLHttpTransformer()).map {
            it.data
        }
    }
}
