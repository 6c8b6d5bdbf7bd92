/*
 * Handles the result of a sign-in request. Success marks today's sign-in entry as signed, sets
 * hasLoaded, credits the reward coins, calls successCallback and refreshes the welfare center.
 * Errors are mapped to a WelfareErrorCode and passed to failCallback together with a message.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.library.result.CallbackObserver
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInResult

class DoSignInObserver(private val successCallback: ((WelfareSignInResult) -> Unit)?, private val failCallback: ((WelfareErrorCode, String) -> Unit)?): (CallbackObserver<WelfareSignInResult>) -> Unit {

    override fun invoke(receiver: CallbackObserver<WelfareSignInResult>) {
        receiver.onSuccess {
            WelfareManager.getTodaySignIn()?.also { signIn: WelfareSignInEntity ->
                signIn.hasSignIn = 1
            }
            WelfareManager.hasLoaded = true
            WelfareManager.addCoins(it.rewardNum)

            successCallback?.invoke(it)
            WelfareManager.fetchWelfareCenter()
        }
        receiver.onError { e ->
            if (e is JLHttpException) {
                // Codes 530022, 530023 and 530024 each set hasLoaded; 530023 and 530024 also mark
                // today's entry signed, and only 530024 refetches the welfare center before
                // reporting.
                when (e.errorCode) {
                    530022 -> {
                        // 签到日期错误
                        WelfareManager.hasLoaded = true
                        failCallback?.invoke(WelfareErrorCode.DATE_ERROR, e.msg)
                    }
                    530023 -> {
                        // 失败且已签到
                        WelfareManager.getTodaySignIn()?.also { signIn: WelfareSignInEntity ->
                            signIn.hasSignIn = 1
                        }
                        WelfareManager.hasLoaded = true
                        failCallback?.invoke(WelfareErrorCode.ALREADY_DONE, e.msg)
                    }
                    530024 -> {
                        // 失败且已领取奖励
                        WelfareManager.getTodaySignIn()?.also { signIn: WelfareSignInEntity ->
                            signIn.hasSignIn = 1
                        }
                        WelfareManager.hasLoaded = true
                        WelfareManager.fetchWelfareCenter()
                        failCallback?.invoke(WelfareErrorCode.REWARD_DONE, e.msg)
                    }
                    else -> {
                        // Other JLHttpException codes still pass the exception's msg, and the
                        // return below skips the generic fallback.
                        failCallback?.invoke(WelfareErrorCode.OTHER, e.msg)
                    }
                }
                return@onError
            }
            // Non-HTTP errors pass the throwable's message, or an empty string when it has none,
            // so failCallback never receives a null message here.
            failCallback?.invoke(WelfareErrorCode.OTHER, e.message ?: "")
        }
    }
}
