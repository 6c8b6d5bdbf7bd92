package com.daltedex.literaturemodule.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

/** Loads each store banner's picture (a URL, file or resource, as the banner gives it) into its page. */
class BannerImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any?, imageView: ImageView) {
        Glide.with(imageView).load(path).into(imageView)
    }
}
