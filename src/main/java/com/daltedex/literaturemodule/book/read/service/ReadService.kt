package com.daltedex.literaturemodule.book.read.service

import com.daltedex.library.net.model.HttpResult
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Reader-side reports (UploadModel.uploadEvent): one JSON body per named event. */
interface ReadService {
    @POST("hiReader/upload/{event}")
    fun uploadInfo(
        @Query("_token") token: String?,
        @Path("event") event: String,
        @Body body: RequestBody
    ): Observable<HttpResult<Any>>
}
