/*
 * Rx transformer for responses that carry data. Each JLHttpBaseResBean is flat-mapped by
 * error_code into either the response itself or a JLHttpException, and code 40009 also broadcasts
 * an account kick-out event.
 */
package com.daltedex.jlpurchase.http

import com.daltedex.library.utils.rxbus.RxEventBus
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Function

class JLHttpTransformer<T>() : ObservableTransformer<JLHttpBaseResBean<T>, JLHttpBaseResBean<T>> {
    override fun apply(upstream: Observable<JLHttpBaseResBean<T>>): ObservableSource<JLHttpBaseResBean<T>> {
        // A new mapper is made for each call because the mapper class is generic in T.
        return upstream.flatMap(JLHttpResponseMapper())
    }

    // 0 and 20000..29999 pass through; 30000..39999 become errors meant to be shown to the user
    private class JLHttpResponseMapper<T> : Function<JLHttpBaseResBean<T>, ObservableSource<out JLHttpBaseResBean<T>>> {
        override fun apply(response: JLHttpBaseResBean<T>): ObservableSource<out JLHttpBaseResBean<T>> {
            // The broadcast happens before the mapping, so 40009 sends RX_ACCOUNT_KICKED_OUT on
            // RxEventBus and then still fails the stream as an error with needToast false.
            if (response.errorCode == 40009) {
                RxEventBus.getInstance().send("RX_ACCOUNT_KICKED_OUT", "")
            }
            return when(response.errorCode){
                0, in 20000..29999 -> {
                    Observable.just(response)
                }
                in 30000..39999 -> {
                    Observable.error(JLHttpException(response.errorCode, response.msg, true, response.respTime))
                }
                else -> {
                    Observable.error(JLHttpException(response.errorCode, response.msg, respTime = response.respTime))
                }
            }
        }

    }
}
