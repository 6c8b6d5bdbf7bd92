/*
 * Gives models empty lifecycle hooks plus helpers that turn key-value maps into JSON request
 * bodies. JsonMap collects entries, then either builds a body at once with body() or builds it on
 * an io thread and passes it to a callback on the main thread. Both paths go through toJsonBody,
 * which serializes with Gson.
 */
package com.daltedex.library.mvp.model

import com.daltedex.library.base.contract.MvpModel
import com.daltedex.library.callback.Callback
import com.google.gson.GsonBuilder
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Model 的基类
 */
abstract class BaseModel : MvpModel {
    override fun onCreate() {
    }


    override fun onDestroy() {
    }

    /*************Helper*************/

    inner class JsonMap : HashMap<Any, Any>() {
        /**
         * Skips the entry when either key or value is null and returns the same map, so calls can
         * be chained.
         */
        fun putIfNotNull(key: Any?, value: Any?): JsonMap {
            if (key != null && value != null) {
                put(key, value)
            }
            return this
        }

        fun body(): RequestBody {
            return this@BaseModel.toJsonBody(this)
        }

        /**
         * Serialization runs on Schedulers.io() and the callback on the Android main thread; only
         * onNext reaches the callback, which may be null.
         */
        fun body(callback: Callback<RequestBody>?) {
            Observable.create(ObservableOnSubscribe<RequestBody> { emitter ->
                emitter.onNext(body())
                emitter.onComplete()
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : DisposableObserver<RequestBody>() {
                    override fun onNext(t: RequestBody) {
                        if (!isDisposed) {
                            callback?.call(t)
                        }
                    }

                    override fun onError(e: Throwable) {
                    }

                    override fun onComplete() {
                    }
                })
        }
    }

    protected fun toJsonBody(map: Map<Any, Any>?): RequestBody {
        // A null or empty map gives an empty body that still carries the JSON media type;
        // otherwise a map of "a" to 1 becomes the text {"a":1}.
        return if (map == null || map.isEmpty()) {
            RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), "")
        } else {
            val json = GsonBuilder().create().toJson(map)
            RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json)
        }
    }

}
