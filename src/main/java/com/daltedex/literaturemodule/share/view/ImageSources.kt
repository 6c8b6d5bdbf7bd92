package com.daltedex.literaturemodule.share.view

import android.net.Uri

/**
 * Where a SubsamplingScaleImageView takes its picture from.
 */
class ImageSources private constructor(val uri: Uri) {
    companion object {
        @JvmStatic
        fun uri(uri: Uri): ImageSources = ImageSources(uri)
    }
}
