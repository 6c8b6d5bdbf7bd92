/*
 * Counts users of the Tencent player adapter by string tag and fetches a play URL for a file id
 * and signature. The adapter is initialized only when addTag finds the tag set empty, and
 * destroyed when removeTag leaves it empty. requestStreamingInfo creates an assistor, asks it for
 * video info and passes the caller's callbacks through VideoInfoCallback, which hands both success
 * and error results to the main thread.
 */
package com.daltedex.literaturemodule.utils

import android.os.Handler
import android.os.Looper
import com.tencent.txcplayeradapter.ITXCPlayerAssistor
import com.tencent.txcplayeradapter.ITXCRequestVideoInfoCallback
import com.tencent.txcplayeradapter.TXCPlayerAdapter

object PlayerManager {

    // Tencent Cloud app id
    private const val TXC_APP_ID = 0

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Adding a tag twice counts once, so a single removeTag of that tag can destroy the adapter.
     */
    private var tags = mutableSetOf<String>()

    /**
     * Adds a tag; TXCPlayerAdapter is initialized when the first tag is added
     */
    fun addTag(tag: String) {
        if (tags.isEmpty()) TXCPlayerAdapter.init(TXC_APP_ID)
        tags.add(tag)
    }

    /**
     * Removes a tag; TXCPlayerAdapter is destroyed when no tag is left
     */
    fun removeTag(tag: String) {
        tags.remove(tag)
        if (tags.isEmpty()) TXCPlayerAdapter.destroy()
    }


    /** Same as [addTag]. */
    fun acquire(tag: String) = addTag(tag)

    /** Same as [removeTag]. */
    fun release(tag: String) = removeTag(tag)

    /**
     * Returns the assistor at once; the URL arrives later through onSuccess together with
     * requestId, so replies can be matched to requests.
     */
    fun requestStreamingInfo(
        requestId: Int,
        pFile: String,
        pSign: String,
        onSuccess: (requestId: Int, playUrl: String?) -> Unit,
        onError: (requestId: Int, errCode: Int, errMsg: String?) -> Unit
    ): ITXCPlayerAssistor {
        val playerAssistor = TXCPlayerAdapter.createPlayerAssistor(pFile, pSign)
        playerAssistor.requestVideoInfo(
            VideoInfoCallback(
                playerAssistor = playerAssistor,
                successCallback = onSuccess,
                requestId = requestId,
                errorCallback = onError
            )
        )
        return playerAssistor
    }

    class VideoInfoCallback(
        private val playerAssistor: ITXCPlayerAssistor,
        private val successCallback: (requestId: Int, playUrl: String?) -> Unit,
        private val requestId: Int,
        private val errorCallback: (requestId: Int, errCode: Int, errMsg: String?) -> Unit
    ) : ITXCRequestVideoInfoCallback {

        override fun onSuccess() {
            mainHandler.post {
                // The URL is read from the assistor only after success, and it is null when
                // streamingInfo is null.
                val playUrl = playerAssistor.streamingInfo?.playUrl
                successCallback(requestId, playUrl)
            }
        }

        override fun onError(errCode: Int, errMsg: String?) {
            mainHandler.post {
                errorCallback(requestId, errCode, errMsg)
            }
        }
    }
}
