/*
 * Builds the single Retrofit instance that API services share, once, when the object is first
 * used. The OkHttpClient is created first because the Retrofit builder takes it. The base URL is
 * read from AppHostUrlManager.getCurrentHost at that moment only, so a later setEnvType does not
 * change it here.
 */
package com.daltedex.library.network

import com.daltedex.library.core.AppHostUrlManager
import com.google.gson.GsonBuilder
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    private var okHttpClient: OkHttpClient? = null

    lateinit var mRetrofit: Retrofit

    init {
        val gson = GsonBuilder().run {
            setLenient()
            create()
        }
        createOkHttpClient()
        mRetrofit = Retrofit.Builder()
            .baseUrl(AppHostUrlManager.getCurrentHost())
            .client(okHttpClient)
             .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    private fun createOkHttpClient() {
        HttpLoggingInterceptor().run {
            setLevel(HttpLoggingInterceptor.Level.NONE)

            // Application interceptors run in the order they are added. CommonParamsInterceptor
            // changes the body before SignInterceptor sees it, and the logger, set to NONE, runs
            // last.
            okHttpClient = RetrofitUrlManager
                .getInstance()
                .with(OkHttpClient.Builder())
                .connectionPool(ConnectionPoolHolder.instance.getConnectionPool()!!)
                .addInterceptor(CommonParamsInterceptor())
                .addInterceptor(SignInterceptor())
                .addInterceptor(this)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }


    /** The shared Retrofit (same as [mRetrofit]). */
    @JvmStatic
    fun getInstance(): retrofit2.Retrofit = mRetrofit
}
