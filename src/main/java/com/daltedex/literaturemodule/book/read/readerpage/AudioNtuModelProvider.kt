package com.daltedex.literaturemodule.book.read.readerpage

import com.cloud.noveltracer.NtuModel
import com.daltedex.literaturemodule.utils.Ntu

/** mAudioNtuModel 的懒加载初始化 */
val audioNtuModelProvider: () -> NtuModel = { Ntu.getSingleNtuModel() }
