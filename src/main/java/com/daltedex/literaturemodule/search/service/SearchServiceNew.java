/*
 * Describes the Retrofit HTTP endpoints behind search. The GET calls pass a token as a query
 * parameter and unwrap to HttpResult. The POST calls send a SearchEnRequest body and unwrap to
 * JLHttpBaseResBean. A nested helper fills in a default action for the hot-tag call.
 */
package com.daltedex.literaturemodule.search.service;

import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.library.net.model.HttpResult;
import com.daltedex.literaturemodule.search.bean.HotSearchTag;
import com.daltedex.literaturemodule.search.bean.SearchEnRequest;
import com.daltedex.literaturemodule.search.bean.SearchFlowResult;
import com.daltedex.literaturemodule.search.bean.SearchPredictResult;
import com.daltedex.literaturemodule.search.bean.SearchResult;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SearchServiceNew {
    /**
     * expGroups is a List, so Retrofit repeats the exp_groups query parameter once per element.
     */
    @GET("hiReader/search_book")
    Observable<HttpResult<List<HotSearchTag>>> getHotSearchTag(
            @Query("_token") String token,
            @Query("exp_groups") List<String> expGroups,
            @Query("action") String action);

    @POST("a/api/go/joylit/search_en")
    Observable<JLHttpBaseResBean<SearchResult>> getSearchBookResultEn(@Body SearchEnRequest request);

    @GET("hiReader/book/joylit_search")
    Observable<HttpResult<SearchResult>> getSearchBookResult(
            @Query("_token") String token,
            @Query("title") String title);

    @POST("a/api/go/joylit/search_predict")
    Observable<JLHttpBaseResBean<SearchPredictResult>> getSearchBookPredict(@Body SearchEnRequest request);

    @POST("a/api/go/joylit/search_page_flows")
    Observable<JLHttpBaseResBean<SearchFlowResult>> getSearchFlow(@Body SearchEnRequest request);

    final class DefaultImpls {
        /**
         * Calls getHotSearchTag but rejects a non-null superCall. When bit 4 of mask is set, the
         * given action is replaced with "get_hot_search_tag": mask 4 ignores the passed action,
         * while mask 0 keeps it. Token and expGroups pass through unchanged.
         */
        public static Observable getHotSearchTag(SearchServiceNew searchService, String token, List<String> expGroups, String action, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getHotSearchTag");
            }
            if ((mask & 4) != 0) {
                action = "get_hot_search_tag";
            }
            return searchService.getHotSearchTag(token, expGroups, action);
        }
    }
}
