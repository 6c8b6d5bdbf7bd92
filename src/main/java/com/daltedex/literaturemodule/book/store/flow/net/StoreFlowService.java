/*
 * Retrofit endpoints for the book store feed, returning RxJava Observables. Four POST calls send a
 * JSON request body and wrap their reply in JLHttpBaseResBean. The read-finish recommendation is a
 * GET built from query parameters and wrapped in HttpResult. StoreFlowServiceDefaults lets a
 * caller leave out gender, time zone or campaign book id: it fills them from shared singletons
 * before calling the service.
 */
package com.daltedex.literaturemodule.book.store.flow.net;

import com.daltedex.dialer.base.account.user.UserInfoManager;
import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.library.adjust.CampaignConfig;
import com.daltedex.library.net.model.HttpResult;
import com.daltedex.library.utils.DateUtils2;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowRequest;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowResponse;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreNewArrivalsRequest;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreNewArrivalsResponse;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreSearchSelectResponse;
import com.daltedex.literaturemodule.book.category.activate.BookCategoryRequest;
import com.daltedex.literaturemodule.book.category.activate.BookCategoryResponse;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Describe: 书城Feed流
 */
public interface StoreFlowService {
    /**
     * feed流
     */
    @POST("a/api/go/joylit/bookcity")
    Observable<JLHttpBaseResBean<StoreFlowResponse>> fetchBookCity(@Body StoreFlowRequest data);

    /**
     * 新书速递
     */
    @POST("a/api/go/joylit/new_arrivals")
    Observable<JLHttpBaseResBean<StoreNewArrivalsResponse>> fetchNewArrivals(@Body StoreNewArrivalsRequest data);

    /**
     * 筛选组合排行
     */
    @POST("a/api/go/joylit/search_select_list")
    Observable<JLHttpBaseResBean<StoreSearchSelectResponse>> fetchSearchSelectList(@Body StoreNewArrivalsRequest data);

    /**
     * 获取书籍分类
     */
    @POST("a/api/go/joylit/tag_rcd_books")
    Observable<JLHttpBaseResBean<BookCategoryResponse>> fetchBookCategory(@Body BookCategoryRequest data);

    /**
     * 阅读结束推荐接口
     */
    @GET("hiReader/book/chapter_end")
    Observable<HttpResult<StoreFlowResponse>> queryReadFinishRecommend(
            @Query("_token") String token,
            @Query("book_id") long bookId,
            @Query("finished_books") List<Long> finishedBooks,
            @Query("gender") int gender,
            @Query("time_zone") String timezone,
            @Query("campaign_bid") Long campaignBid
    );

    /**
     * Static form of queryReadFinishRecommend that swaps the arguments chosen by a bit mask for
     * computed values, then calls the given service once.
     */
    public static final class StoreFlowServiceDefaults {

        /**
         * Mask bits follow parameter order: 8 is gender, 16 is timezone, 32 is campaignBid. Token,
         * bookId and finishedBooks (bits 1, 2, 4) have no default. For example, mask 40 (8+32) fills
         * gender and campaignBid but keeps the given timezone.
         */
        public static Observable queryReadFinishRecommend(StoreFlowService service, String token, long bookId, List finishedBooks, int gender, String timezone, Long campaignBid, int mask, Object handler) {
            // Any non-null handler throws before a request is built.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: queryReadFinishRecommend");
            } else {
                // With bit 8 set, the gender passed in is discarded and the current user's gender
                // from UserInfoManager is sent instead, whatever value the caller gave.
                if ((mask & 8) != 0) {
                    gender = UserInfoManager.INSTANCE.getGender();
                }

                // With bit 16 set, the time_zone parameter comes from DateUtils2's GMT offset
                // string, replacing any passed value, null included.
                if ((mask & 16) != 0) {
                    timezone = DateUtils2.INSTANCE.getGmtOffsetString();
                }

                // With bit 32 set, campaignBid comes from CampaignConfig. If it ends up null,
                // Retrofit leaves campaign_bid out of the query entirely.
                if ((mask & 32) != 0) {
                    campaignBid = CampaignConfig.INSTANCE.getBookIdOutsideSpecialRange();
                }

                // Retrofit repeats a List query once per element, so finishedBooks [3, 7] is sent
                // as finished_books=3&finished_books=7. Mask 0 passes every argument unchanged.
                return service.queryReadFinishRecommend(token, bookId, finishedBooks, gender, timezone, campaignBid);
            }
        }
    }
}
