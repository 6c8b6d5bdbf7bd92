package com.daltedex.literaturemodule.search.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.LanguageManager
import com.daltedex.literaturemodule.search.bean.HotSearchTag
import com.daltedex.literaturemodule.search.bean.SearchEnRequest
import com.daltedex.literaturemodule.search.bean.SearchFlowResult
import com.daltedex.literaturemodule.search.bean.SearchPredictResult
import com.daltedex.literaturemodule.search.bean.SearchResult
import com.daltedex.literaturemodule.search.contract.SearchApi
import com.daltedex.literaturemodule.search.service.SearchServiceNew
import io.reactivex.Observable

class SearchModel : BaseModel(), SearchApi {

    private val service: SearchServiceNew = RetrofitClient.mRetrofit.create(SearchServiceNew::class.java)

    /**
     * Prediction fills title, not query, even though it uses the same request type as the
     * English/Spanish result search.
     */
    override fun getSearchBookPredict(keyword: String): Observable<SearchPredictResult> =
        service.getSearchBookPredict(SearchEnRequest(title = keyword))
            .compose(JLHttpTransformer())
            .map { it.data }

    /**
     * English and Spanish locales use the JSON endpoint with query and the JLHttpTransformer
     * unwrap. Every other locale sends the auth token plus the raw keyword and is unwrapped by
     * HttpResultFunc.
     */
    override fun getSearchBookResult(keyword: String): Observable<SearchResult> {
        return if (LanguageManager.isEnglishOrSpanish()) {
            service.getSearchBookResultEn(SearchEnRequest(query = keyword))
                .compose(JLHttpTransformer())
                .map { it.data }
        } else {
            service.getSearchBookResult(AccountUtil.getAuthToken(), keyword)
                .map(HttpResultFunc())
        }
    }

    /**
     * 获取热词
     */
    override fun getHotSearchTags(): Observable<List<HotSearchTag>> {
        // The tag list may be empty. The hot-tag request is sent either way; eligibility only
        // decides whether the extra entry goes along.
        val list = mutableListOf<String>()
        if (EzUtil.isHighSkuGuideEligible()) {
            list.add("DIV_Discover_search_0517:1")
        }
        return service.getHotSearchTag(AccountUtil.getAuthToken(), list, "get_hot_search_tag")
            .map(HttpResultFunc())
    }

    /**
     * 获取搜索推荐流
     */
    override fun getSearchFlow(): Observable<SearchFlowResult> {
        return service.getSearchFlow(SearchEnRequest())
            .compose(JLHttpTransformer())
            .map { it.data }
    }
}
