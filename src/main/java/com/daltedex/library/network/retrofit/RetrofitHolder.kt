package com.daltedex.library.network.retrofit

import com.daltedex.library.network.RetrofitClient
import retrofit2.Retrofit

/** The app's shared Retrofit (host, common parameters, signing, Gson, RxJava2), built by [RetrofitClient]. */
object RetrofitHolder {
    val mRetrofit: Retrofit
        get() = RetrofitClient.mRetrofit

    /** Same as [mRetrofit]. */
    val retrofit: Retrofit
        get() = RetrofitClient.mRetrofit
}
