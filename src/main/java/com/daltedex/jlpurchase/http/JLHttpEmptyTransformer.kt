/*
 * Rx transformer for responses that carry no data. Each JLHttpResEmptyData is flat-mapped into
 * either itself or a JLHttpException that holds its code, message and response time.
 */
package com.daltedex.jlpurchase.http

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Function

class JLHttpEmptyTransformer() : ObservableTransformer<JLHttpResEmptyData, JLHttpResEmptyData> {
    override fun apply(upstream: Observable<JLHttpResEmptyData>): ObservableSource<JLHttpResEmptyData> {
        return upstream.flatMap(EmptyResponseMapper)
    }

    // 0 and 20000..29999 pass through; 30000..39999 become errors meant to be shown to the user
    private object EmptyResponseMapper : Function<JLHttpResEmptyData, ObservableSource<out JLHttpResEmptyData>> {
        override fun apply(response: JLHttpResEmptyData): ObservableSource<out JLHttpResEmptyData> {
            return when (response.errorCode) {
                0, in 20000..29999 -> {
                    Observable.just(response)
                }
                in 30000..39999 -> {
                    // needToast is true here, so a code such as 30001 is flagged for display.
                    Observable.error(JLHttpException(response.errorCode, response.msg, true, response.respTime))
                }
                else -> {
                    // Any other code, such as 40009 or a negative one, fails with needToast false;
                    // unlike JLHttpTransformer, 40009 sends no kick-out event here.
                    Observable.error(JLHttpException(response.errorCode, response.msg, respTime = response.respTime))
                }
            }
        }

    }
}
