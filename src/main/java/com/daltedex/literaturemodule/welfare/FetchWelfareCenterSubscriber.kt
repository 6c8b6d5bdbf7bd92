/*
 * Wires a CallbackObserver for the welfare-center stream by registering its success and error
 * handlers. Both handlers receive this subscriber so they can reach the originating handler's
 * optional callback.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import com.daltedex.library.result.CallbackObserver
import kotlin.Pair

class FetchWelfareCenterSubscriber(val handler: FetchWelfareCenterHandler) :
        (CallbackObserver<Pair<WelfareCenterResult, WelfareBookResult>>) -> Unit {

    override fun invoke(sub: CallbackObserver<Pair<WelfareCenterResult, WelfareBookResult>>) {
        sub.run {
            onSuccess(FetchWelfareCenterOnSuccess(this@FetchWelfareCenterSubscriber))
            onError (FetchWelfareCenterOnError(this@FetchWelfareCenterSubscriber  ))
        }
    }
}
