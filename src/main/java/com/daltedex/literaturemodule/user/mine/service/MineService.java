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
     * Applies the service methods' defaults. A set bit in the mask i2 marks an argument as
     * omitted, and that argument then becomes 1. A non-null last argument is rejected.
     */
    public static final class MineServiceDefaults {
        public static Observable fetchReadRecord$default(MineService mineService, String str, int i, int i2, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchReadRecord");
            }
            // Bit 2 is the second argument. fetchReadRecord$default(s, "t", 7, 2, null) calls
            // fetchReadRecord("t", 1).
            if ((i2 & 2) != 0) {
                i = 1;
            }
            return mineService.fetchReadRecord(str, i);
        }

        public static Observable uploadReadRecord$default(MineService mineService, String str, RequestBody requestBody, int i, int i2, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: uploadReadRecord");
            }
            // Bit 4 is the third argument, idf_record.
            if ((i2 & 4) != 0) {
                i = 1;
            }
            return mineService.uploadReadRecord(str, requestBody, i);
        }
    }

    /**
     * Relative path, resolved against the Retrofit base URL. The token goes in the _token query
     * parameter.
     */
    @GET("novelHub/read_record/get")
    Observable<HttpResult<ReadRecordResult>> fetchReadRecord(@Query("_token") String str, @Query("idf_record") int i);

    @POST("novelHub/read_record/del")
    Observable<HttpResult<ReadRecordResult>> removeAllReadRecord(@Query("_token") String str);

    /**
     * Same path as removeAllReadRecord; only the extra bookId query differs.
     */
    @POST("novelHub/read_record/del")
    Observable<HttpResult<ReadRecordResult>> removeSingleReadRecord(@Query("_token") String str, @Query("bookId") long j);

    @POST("novelHub/read_record/upload")
    Observable<HttpResult<UploadResult>> uploadReadRecord(@Query("_token") String str, @Body RequestBody requestBody, @Query("idf_record") int i);
}
