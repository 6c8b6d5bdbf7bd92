package com.cloud.noveltracer

/** Builders of NTU models for lists fetched from the server. */
object NtuManager {
    /** A request builder: give it the server's NTU query and page range, then buildModels(). */
    @JvmStatic
    fun buildRequest(): NtuRequestBuilder = NtuModelBuilder.newRequest()

    /** An empty model, for books the request gave none. */
    @JvmStatic
    fun build(): NtuModel = NtuModelBuilder.createEmpty()
}
