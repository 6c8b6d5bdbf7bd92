/*
 * Declares the reading record HTTP calls as Retrofit endpoints that pass the token as the _token
 * query parameter, each returning an Observable of HttpResult. Both removal calls POST to the same
 * path, and only the presence of bookId tells a single removal from removing all.
 * MineServiceDefaults lets callers omit the idf_record argument, which then becomes 1.
 */
package com.daltedex.literaturemodule.user.mine.service;

import com.daltedex.library.net.model.HttpResult;
import com.daltedex.literaturemodule.book.read.UploadResult;
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordResult;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MineService {

    /**
     * Applies the service methods' defaults. A set bit in mask marks an argument as
     * omitted, and that argument then becomes 1. A non-null last argument is rejected.
     */
    public static final class MineServiceDefaults {
        /**
         * Bit 2 of mask stands for readRecordId, the second argument, so mask 2 with readRecordId
         * 7 still sends idf_record 1, while mask 0 sends 7.
         */
        public static Observable fetchReadRecord$default(MineService mineService, String token, int readRecordId, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchReadRecord");
            }
            if ((mask & 2) != 0) {
                readRecordId = 1;
            }
            return mineService.fetchReadRecord(token, readRecordId);
        }

        /**
         * Here bit 4 covers readRecordId because it is the third argument: mask 4 sends idf_record
         * 1, and mask 2 leaves the given value in place.
         */
        public static Observable uploadReadRecord$default(MineService mineService, String token, RequestBody requestBody, int readRecordId, int mask, Object superCall) {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: uploadReadRecord");
            }
            if ((mask & 4) != 0) {
                readRecordId = 1;
            }
            return mineService.uploadReadRecord(token, requestBody, readRecordId);
        }
    }

    @GET("novelHub/read_record/get")
    Observable<HttpResult<ReadRecordResult>> fetchReadRecord(@Query("_token") String token, @Query("idf_record") int readRecordId);

    @POST("novelHub/read_record/del")
    Observable<HttpResult<ReadRecordResult>> removeAllReadRecord(@Query("_token") String token);

    @POST("novelHub/read_record/del")
    Observable<HttpResult<ReadRecordResult>> removeSingleReadRecord(@Query("_token") String token, @Query("bookId") long bookId);

    @POST("novelHub/read_record/upload")
    Observable<HttpResult<UploadResult>> uploadReadRecord(@Query("_token") String token, @Body RequestBody requestBody, @Query("idf_record") int readRecordId);
}
