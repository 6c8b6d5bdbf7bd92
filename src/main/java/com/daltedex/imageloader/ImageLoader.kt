package com.daltedex.imageloader

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * The app-wide image loader: init once with the application, then load a URL into a view with a
 * placeholder and an error picture (0 for none).
 */
class ImageLoader private constructor() {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun load(url: String?, imageView: ImageView, placeholderRes: Int, errorRes: Int) {
        var request = Glide.with(imageView).load(url)
        if (placeholderRes != 0) request = request.placeholder(placeholderRes)
        if (errorRes != 0) request = request.error(errorRes)
        request.into(imageView)
    }

    companion object {
        private val instance = ImageLoader()

        @JvmStatic
        fun getInstance(): ImageLoader = instance
    }
}
