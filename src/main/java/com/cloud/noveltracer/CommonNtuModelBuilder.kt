package com.cloud.noveltracer

/** Default NTU model of a book before the server gives one: an empty model. */
class CommonNtuModelBuilder private constructor() {
    fun create(): NtuModel = NtuModelBuilder.createEmpty()

    companion object {
        @JvmField
        val factory = CommonNtuModelBuilder()
    }
}
