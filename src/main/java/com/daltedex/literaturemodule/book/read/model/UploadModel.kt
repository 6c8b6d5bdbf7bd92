/*
 * Sends named reading events to the server: the caller's map is serialized to JSON and posted
 * through ReadService with the current token.
 */
package com.daltedex.literaturemodule.book.read.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.literaturemodule.book.read.service.ReadService
import com.google.gson.Gson
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody

class UploadModel : BaseModel() {

    private val service: ReadService =
        RetrofitClient.mRetrofit.create(ReadService::class.java)

    /**
     * A new Gson is created on each call, so map values must be serializable by Gson. The body is
     * sent as UTF-8 JSON, with the event name passed as a separate argument.
     */
    fun uploadEvent(event: String, map: Map<String, Any>): Observable<Any> {
        val gson = Gson()
        val json = gson.toJson(map)
        val requestBody =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        val token = AccountUtil.getToken()
        return service.uploadInfo(
            token,
            event,
            requestBody
        ).map(HttpResultFunc())
    }

}
