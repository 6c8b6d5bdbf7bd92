package com.daltedex.library.net.retrofit

/** Callers in this package reach the app's shared Retrofit under this name. */
typealias RetrofitHolder = com.daltedex.library.network.retrofit.RetrofitHolder
