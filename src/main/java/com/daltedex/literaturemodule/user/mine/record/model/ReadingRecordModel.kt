/*
 * Wraps the MineService endpoints for the user's reading records. Each call attaches the current
 * account token from Account2. Each response is mapped through ResultFunc before it reaches the
 * subscriber as an Observable, so the caller sees the unwrapped result type.
 */
package com.daltedex.literaturemodule.user.mine.record.model

import com.daltedex.dialer.base.account.Account2
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.library.net.model.ResultFunc
import com.daltedex.library.network.RetrofitClient
import com.daltedex.literaturemodule.book.read.RecordUpload
import com.daltedex.literaturemodule.book.read.UploadResult
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordResult
import com.daltedex.literaturemodule.user.mine.record.contract.RecordModel
import com.daltedex.literaturemodule.user.mine.service.MineService
import com.google.gson.Gson
import io.reactivex.Observable
import okhttp3.MultipartBody

class ReadingRecordModel : BaseModel(), RecordModel {

    private val service: MineService = RetrofitClient.mRetrofit.create(MineService::class.java)

    override fun fetchRecords(): Observable<ReadRecordResult> {
        return service.fetchReadRecord(Account2.getToken(), 1)
            .map(ResultFunc<ReadRecordResult>())
    }

    override fun removeRecord(bookId: Long, removeAll: Boolean): Observable<ReadRecordResult> {
        // removeAll takes priority. When it is true, bookId is ignored and the clear-all endpoint
        // is called instead of the single-record one.
        return if (removeAll) {
            service.removeAllReadRecord(Account2.getToken())
                .map(ResultFunc<ReadRecordResult>())
        } else {
            service.removeSingleReadRecord(Account2.getToken(), bookId)
                .map(ResultFunc<ReadRecordResult>())
        }
    }

    fun uploadReadRecord(uploadList: List<RecordUpload>): Observable<UploadResult> {
        // The whole list is serialized with Gson into one JSON array. That array is sent as the
        // text value of a single multipart form field named readRecord, not as one part per
        // record.
        val jsonArray = Gson().toJsonTree(uploadList)

        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("readRecord", jsonArray.asJsonArray.toString())
            .build()
        return service.uploadReadRecord(Account2.getToken(), body, 1)
            .map(ResultFunc<UploadResult>())
    }
}
