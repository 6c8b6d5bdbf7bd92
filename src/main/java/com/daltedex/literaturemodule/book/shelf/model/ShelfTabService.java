/*
 * Retrofit endpoints that sync the bookshelf with the server, remove shelf cache entries and fetch
 * update information for shelf books. Each method is a Kotlin suspend function as seen from Java:
 * it takes a Continuation and returns Object, which is either the result or the coroutine
 * suspended marker. The nested DefaultImpls class fills in default values for omitted arguments
 * and then calls the matching interface method.
 */
package com.daltedex.literaturemodule.book.shelf.model;

import com.daltedex.library.net.model.HttpResult;
import com.daltedex.library.net.model.ActionResult;
import com.daltedex.literaturemodule.data.net.module.book.BookUpdateInfo;
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult;
import com.daltedex.literaturemodule.data.net.module.shelfcache.ShelfCacheResult;

import java.util.List;

import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ShelfTabService {
    /**
     * Uploads the shelf in the request body. It uses the same path as synBookFromServer, but with
     * POST instead of GET.
     */
    @POST("hiReader/user/bookrack")
    Object synBook2Server(@Query("_token") String token, @Query("api_version") String api_version, @Query("idf_record") int idf_record, @Body RequestBody body, Continuation<? super HttpResult<ActionResult>> continuation);

    @GET("hiReader/user/bookrack")
    Object synBookFromServer(@Query("_token") String token, @Query("idf_record") int idf_record, Continuation<? super HttpResult<RecommendBooksResult>> continuation);

    @GET("hiReader/bookrack_cache_book_remove")
    Object fetchShelfBooksRemoveCache(@Query("_token") String token, @Query("book_id_list") String book_id_list, Continuation<? super HttpResult<ShelfCacheResult>> continuation);

    /**
     * Retrofit turns the book_ids list into a repeated book_ids query parameter, one for each
     * element.
     */
    @GET("hiReader/book/custom")
    Object fetchShelfBookUpdateInfo(@Query("_token") String token, @Query("scene") String scene, @Query("book_ids") List<Long> book_ids, Continuation<? super HttpResult<BookUpdateInfo>> continuation);


    // Default-argument bridges: each bit set in mask marks an omitted argument.
    public static final class DefaultImpls {
        /**
         * Bit 2 marks api_version as omitted and bit 4 marks idf_record. A mask of 6 sends
         * api_version v2 with idf_record 1, while a mask of 0 passes the caller's values through
         * unchanged.
         */
        public static Object synBook2Server(com.daltedex.literaturemodule.book.shelf.model.ShelfTabService service, String token, String api_version, int idf_record, RequestBody body, Continuation continuation, int mask, Object handler) {
            // A non-null handler means a super call with default arguments, which throws here
            // instead.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: synBook2Server");
            }

            if ((mask & 2) != 0) {
                api_version = "v2";
            }

            if ((mask & 4) != 0) {
                idf_record = 1;
            }

            return service.synBook2Server(token, api_version, idf_record, body, continuation);
        }

        public static Object synBookFromServer(com.daltedex.literaturemodule.book.shelf.model.ShelfTabService service, String token, int idf_record, Continuation continuation, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: synBookFromServer");
            }

            // Here bit 2 stands for idf_record, the second parameter, which defaults to 1.
            if ((mask & 2) != 0) {
                idf_record = 1;
            }

            return service.synBookFromServer(token, idf_record, continuation);
        }

        public static Object fetchShelfBookUpdateInfo(com.daltedex.literaturemodule.book.shelf.model.ShelfTabService service, String token, String scene, List book_ids, Continuation continuation, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchShelfBookUpdateInfo");
            }

            // Here bit 2 stands for scene, which defaults to bookrack. No bit is checked for token
            // or book_ids, so those always pass through as given.
            if ((mask & 2) != 0) {
                scene = "bookrack";
            }

            return service.fetchShelfBookUpdateInfo(token, scene, book_ids, continuation);
        }
    }

}
