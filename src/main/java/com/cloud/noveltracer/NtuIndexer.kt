package com.cloud.noveltracer

/** Sets a model's position (page number) in its list into its NTU code. */
object NtuIndexer {
    @JvmStatic
    fun setIndex(model: NtuModel, index: Int): NtuModel = ReadingRecorder.applyNtuCode(model, index)
}
