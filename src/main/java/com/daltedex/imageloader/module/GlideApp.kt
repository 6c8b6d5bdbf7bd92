package com.daltedex.imageloader.module

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.RequestManager

/**
 * Glide's entry under the name of the app's Glide module; it loads as ImageLoader does.
 */
object GlideApp {
    @JvmStatic
    fun with(context: Context): RequestManager = ImageLoader.with(context)

    @JvmStatic
    fun with(activity: Activity): RequestManager = ImageLoader.with(activity)

    @JvmStatic
    fun with(activity: FragmentActivity): RequestManager = ImageLoader.with(activity)

    @JvmStatic
    fun with(fragment: Fragment): RequestManager = ImageLoader.with(fragment)

    @JvmStatic
    fun with(view: View): RequestManager = ImageLoader.with(view)
}
