/*
 * Implements ShortsDataSource with two calls to ShortsService: recommended books for a video, and
 * a short with its episodes. Both send the request through JLHttpTransformer and map the response
 * to its payload; getShorts keeps only the detail part.
 */
package com.daltedex.literaturemodule.shorts.model

import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.shorts.contract.ShortsDataSource
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerReq
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp
import com.daltedex.literaturemodule.shorts.service.ShortsService
import io.reactivex.Observable

class ShortsRecommendModel : BaseModel(), ShortsDataSource {
    private val service = RetrofitHolder.mRetrofit.create(ShortsService::class.java)

    override fun getShortsRecommend(videoId: Long): Observable<ShortsRcdBooksResp> {
        // The ids of finished books read lately (getRecentChapterIds(0L)) go out as finishedBooks.
        val books = BookRepository.getInstance().getRecentChapterIds(0L).toList()
        return ShortTrailerReq().apply {
            // The request carries both the video id and the finished-book ids, so recommendations
            // depend on local reading history.
            setVideoId(videoId)
            setFinishedBooks(books)
        }.run {
            service.fetchShortRcdBooks(this)
        }.compose(JLHttpTransformer()).map {
            it.data
        }
    }

    override fun getShorts(shortId: Long): Observable<Shorts?> {
        return JLPurchaseCoinRequest().apply {
            // Only shortId is set on the request.
            this.shortId = shortId
        }.run {
            service.fetchShortAndEpisodes(this)
        }.compose(JLHttpTransformer()).map {
            // Keeps only the detail part of the payload as the Shorts entity; the safe call yields
            // null when data itself is null.
            it.data?.detail
        }
    }

}
