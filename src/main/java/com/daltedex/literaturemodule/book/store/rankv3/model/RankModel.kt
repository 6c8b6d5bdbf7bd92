/*
 * Loads one page of a rank's book table from the network for the rank contract. Each call reads
 * the current auth token and asks StoreService for count entries from start, with the given rank
 * title and sort and tagged v3. It then maps the raw response through ResultFunc into a
 * NewRankResultV2 stream.
 */
package com.daltedex.literaturemodule.book.store.rankv3.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2
import com.daltedex.literaturemodule.book.store.service.StoreService
import io.reactivex.Observable

class RankModel : BaseModel(), com.daltedex.literaturemodule.book.store.rankv3.contract.RankModel {

    private val storeService: StoreService = RetrofitHolder.mRetrofit.create(StoreService::class.java)

    override fun loadRankTable(start: Int, count: Int, rankTitle: String,sort: Int): Observable<NewRankResultV2> {
        val token = AccountUtil.getAuthToken()
        return storeService.fetchRankBookTable(token, start, count, rankTitle, sort, "v3", "").map(ResultFunc<NewRankResultV2>())
    }
}
