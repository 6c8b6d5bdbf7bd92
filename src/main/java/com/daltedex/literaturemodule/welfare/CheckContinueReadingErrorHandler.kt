/*
 * Turns a welfare error into a continue decision: every error code passes true except
 * ALREADY_DONE, which passes false.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode

class CheckContinueReadingErrorHandler(private val continueCallback: (Boolean) -> Unit): (WelfareErrorCode) -> Unit {

    override fun invoke(errorCode: WelfareErrorCode) {
        continueCallback.invoke(errorCode != WelfareErrorCode.ALREADY_DONE)
    }
}
