/*
 * Declares the Retrofit HTTP endpoints for book details, chapters, bookshelf sync, reading
 * records, fonts and author pages, each returning an RxJava Observable of its response type.
 * Endpoints under hiReader pass the session token as a _token query parameter. Most endpoints
 * under a/api/go/joylit post a request object as the body and wrap replies in JLHttpBaseResBean.
 * The nested BookServiceDefaults class fills in omitted arguments from a bitmask and then forwards
 * to the matching interface method, so callers can reach an endpoint without supplying every
 * parameter.
 */
package com.daltedex.literaturemodule.data.net.service;

import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest;
import com.daltedex.library.net.model.ActionResult;
import com.daltedex.library.net.model.HttpResult;
import com.daltedex.literaturemodule.book.category.activate.BookCategoryRequest;
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts;
import com.daltedex.literaturemodule.data.net.author.AuthorPageRequest;
import com.daltedex.literaturemodule.data.net.author.AuthorPageResult;
import com.daltedex.literaturemodule.data.net.module.book.BookResponse;
import com.daltedex.literaturemodule.data.net.module.book.BookUpdateInfo;
import com.daltedex.literaturemodule.data.net.module.book.ChapterResponse;
import com.daltedex.literaturemodule.data.net.module.book.ChapterResult;
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult;
import com.daltedex.literaturemodule.data.net.module.book.RespBook;
import com.daltedex.literaturemodule.data.net.module.book.VirtualSerialRequest;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordResult;
import com.daltedex.literaturemodule.data.net.module.user.QueryIPResult;
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface BookService {
    @GET("hiReader/api/enter_bookinfo_index")
    Observable<BookResponse> fetchBook(@Query("_token") String token, @Query("bookId") long bookId);
    /**
     * Shares its path with fetchAudioBookChapters; the two differ only in how the reply is typed,
     * wrapped in HttpResult here and a bare ChapterResponse there.
     */
    @GET("hiReader/api/book/chapters")
    Observable<HttpResult<ChapterResult>> fetchBookChapters(@Query("_token") String token, @Query("book_id") long bookId, @Query("page") int pageIndex, @Query("count") int pageSize, @Query("only_audio") int onlyAudio, @Query("api_version") String apiVersion);

    @GET("hiReader/pay_vip/attachment")
    Observable<RespBook> fetchDownLoadBookInfo(@Query("_token") String token, @Query("book_id") long bookId);

    @GET("hiReader/api/book")
    Observable<BookResponse> fetchBookInfo(@Query("_token") String token, @Query("book_id") long bookId, @Query("need_chapters") int needChapters, @Query("version") String version);

    @GET("hiReader/api/book/chapters")
    Observable<ChapterResponse> fetchAudioBookChapters(@Query("_token") String token, @Query("book_id") long bookId, @Query("page") int pageIndex, @Query("count") int pageSize, @Query("only_audio") int onlyAudio, @Query("api_version") String apiVersion);

    @GET("hiReader/user/bookrack")
    Observable<HttpResult<RecommendBooksResult>> synBookFromServer(@Query("_token") String token, @Query("idf_record") int readRecordId);

    /**
     * Same path as synBookFromServer but sent as POST: the shelf contents travel in the raw
     * RequestBody, while idf_record and api_version stay in the query.
     */
    @POST("hiReader/user/bookrack")
    Observable<HttpResult<ActionResult>> synBook2Server(@Query("_token") String token, @Query("api_version") String apiVersion, @Query("idf_record") int readRecordId, @Body RequestBody body);

    /**
     * Retrofit expands the bids list into one book_ids parameter per element rather than a single
     * joined value.
     */
    @GET("hiReader/book/custom")
    Observable<HttpResult<BookUpdateInfo>> fetchShelfBookUpdateInfo(@Query("_token") String token, @Query("scene") String scene, @Query("book_ids") List<Long> bids);

    @GET("hiReader/read_record/get")
    Observable<HttpResult<ReadRecordResult>> fetchReadRecord(@Query("_token") String token, @Query("idf_record") int readRecordId);

    /**
     * browsedBooks is likewise sent as repeated all_browse_book_ids parameters.
     */
    @GET("hiReader/book/splash_screen_rcd")
    Observable<HttpResult<WelfareBookResult>> fetchSplashBook(@Query("_token") String token, @Query("gender") int genderIndex, @Query("scene") String scene, @Query("campaign_bid") long campaignBid, @Query("all_browse_book_ids") List<Long> browsedBooks);

    /**
     * Each entry of scenes becomes its own scenes query parameter.
     */
    @GET("hiReader/app/cfg")
    Observable<HttpResult<RespFonts>> fetchFontData(@Query("_token") String token, @Query("scenes") String[] scenes);

    @GET("hiReader/user/query_ip")
    Observable<HttpResult<QueryIPResult>> queryIP(@Query("_token") String token);

    /**
     * The value named readRecordId is sent as chapterId, and count is sent as chapterCount.
     */
    @GET("hiReader/api/get_content_by_chapterId")
    Observable<ChapterResponse> fetchChapter(@Query("_token") String token, @Query("bookId") long bookId, @Query("chapterId") long readRecordId, @Query("chapterCount") int count);

    @POST("a/api/go/joylit/fetch_chapter_content")
    Observable<JLHttpBaseResBean<ChapterResponse>>  fetchEnChapter(@Body JLPurchaseCoinRequest request);

    @POST("a/api/go/joylit/activate_rcd_book")
    Observable<JLHttpBaseResBean<WelfareBookResult>> activateRcdBook(@Body BookCategoryRequest request);

    /**
     * Unlike the other joylit calls, this one also carries the token in the query alongside the
     * body.
     */
    @POST("a/api/go/joylit/landing_book_lock")
    Observable<JLHttpBaseResBean<ActionResult>> doVirtualSerial(@Query("_token") String token, @Body VirtualSerialRequest request);

    @POST("a/api/go/joylit/author_page")
    Observable<JLHttpBaseResBean<AuthorPageResult>> authorPage(@Body AuthorPageRequest request);

    /**
     * Static helpers that supply default argument values. Each takes the normal arguments plus an
     * int mask and a superCall object. It replaces every argument whose mask bit is set with a
     * fixed default, then forwards to the BookService method.
     */
    final class BookServiceDefaults {

    
        /**
         * Mask bits follow parameter order after bookService: token is 1, bookId 2, pageIndex 4,
         * pageSize 8, onlyAudio 16, apiVersion 32. Token and bookId have no default, so bits 1 and
         * 2 are ignored. For example, mask 20 (4 plus 16) sends pageIndex 0 and onlyAudio 1 and
         * keeps the given pageSize and apiVersion.
         */
        public static Observable fetchAudioBookChapters$default(BookService bookService, String token, long bookId, int pageIndex, int pageSize, int onlyAudio, String apiVersion, int mask, Object superCall) {
            // A non-null superCall is rejected before the service is touched, so callers must pass
            // null.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchAudioBookChapters");
            }
            if ((mask & 4) != 0) {
                pageIndex = 0;
            }
            int resolvedPageIndex = pageIndex;
            if ((mask & 8) != 0) {
                pageSize = 0;
            }
            int resolvedPageSize = pageSize;
            if ((mask & 16) != 0) {
                onlyAudio = 1;
            }
            int resolvedOnlyAudio = onlyAudio;
            if ((mask & 32) != 0) {
                apiVersion = "v3";
            }
            return bookService.fetchAudioBookChapters(token, bookId, resolvedPageIndex, resolvedPageSize, resolvedOnlyAudio, apiVersion);
        }
    
        /**
         * Uses the same bit layout as fetchAudioBookChapters$default; the only difference is the
         * onlyAudio default, so omitting it sends 0 here instead of 1.
         */
        public static Observable fetchBookChapters$default(BookService bookService, String token, long bookId, int pageIndex, int pageSize, int onlyAudio, String apiVersion, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchBookChapters");
            }
            if ((mask & 4) != 0) {
                pageIndex = 0;
            }
            int resolvedPageIndex = pageIndex;
            if ((mask & 8) != 0) {
                pageSize = 0;
            }
            int resolvedPageSize = pageSize;
            if ((mask & 16) != 0) {
                onlyAudio = 0;
            }
            int resolvedOnlyAudio = onlyAudio;
            if ((mask & 32) != 0) {
                apiVersion = "v3";
            }
            return bookService.fetchBookChapters(token, bookId, resolvedPageIndex, resolvedPageSize, resolvedOnlyAudio, apiVersion);
        }
    
        /**
         * Bit 2 marks readRecordId as omitted and replaces it with 1; token has no default.
         */
        public static Observable fetchReadRecord$default(BookService bookService, String token, int readRecordId, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchReadRecord");
            }
            if ((mask & 2) != 0) {
                readRecordId = 1;
            }
            return bookService.fetchReadRecord(token, readRecordId);
        }
    
        /**
         * Bit 2 defaults readRecordId to 1, matching fetchReadRecord$default, so both reads send
         * idf_record=1 unless a value is given.
         */
        public static Observable synBookFromServer$default(BookService bookService, String token, int readRecordId, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: synBookFromServer");
            }
            if ((mask & 2) != 0) {
                readRecordId = 1;
            }
            return bookService.synBookFromServer(token, readRecordId);
        }
    
        /**
         * Bit 2 defaults apiVersion to "v2" and bit 4 defaults readRecordId to 1; token and
         * requestBody are always passed through. For example, mask 6 sends api_version v2 and
         * idf_record 1.
         */
        public static Observable synBook2Server$default(BookService bookService, String token, String apiVersion, int readRecordId, RequestBody requestBody, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: synBook2Server");
            }
            if ((mask & 2) != 0) {
                apiVersion = "v2";
            }
            String resolvedApiVersion = apiVersion;
            if ((mask & 4) != 0) {
                readRecordId = 1;
            }
            return bookService.synBook2Server(token, resolvedApiVersion, readRecordId, requestBody);
        }
    
        /**
         * Bit 2 replaces scene with "bookrack"; bids is forwarded exactly as given.
         */
        public static Observable fetchShelfBookUpdateInfo$default(BookService bookService, String token, String scene, List bids, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchShelfBookUpdateInfo");
            }
            if ((mask & 2) != 0) {
                scene = "bookrack";
            }
            return bookService.fetchShelfBookUpdateInfo(token, scene, bids);
        }
    }
}
