/*
 * Handles the result of a reading-task request, and both outcomes first clear isReadingTaskRunning
 * and call updateRewardStatus(false). Success bumps the matching reading detail's finish count and
 * timestamp, credits the reward plus the half sign reward, notifies the caller, then refreshes the
 * welfare center. Failure maps the error to a WelfareErrorCode for failCallback.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.library.result.CallbackObserver
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode

class DoReadingTaskObserver(private val taskId: String, private val successCallback: ((WelfareDoTaskResult) -> Unit)?, private val failCallback: ((WelfareErrorCode) -> Unit)?): (CallbackObserver<WelfareDoTaskResult>) -> Unit {

    override fun invoke(receiver: CallbackObserver<WelfareDoTaskResult>) {
        receiver.onSuccess {
            WelfareManager.isReadingTaskRunning = false
            WelfareManager.updateRewardStatus(false)
            WelfareManager.findReadingDetailByTaskId(taskId)?.also { entity ->
                entity.finishedNum++
                entity.lastFinishedTime = (System.currentTimeMillis() / 1000).toInt()
            }
            WelfareManager.addCoins(it.rewardNum + it.signHalfRewardNum)
            successCallback?.invoke(it)
            WelfareManager.fetchWelfareCenter()
        }
        receiver.onError { e ->
            WelfareManager.isReadingTaskRunning = false
            WelfareManager.updateRewardStatus(false)
            // Only a JLHttpException with code 530012 or 530017 gets a specific code (ALREADY_DONE
            // or TIME_INTERVAL); any other error reports OTHER.
            if (e is JLHttpException) {
                if (e.errorCode == 530012) {
                    failCallback?.invoke(WelfareErrorCode.ALREADY_DONE)
                    return@onError
                }
                if (e.errorCode == 530017) {
                    failCallback?.invoke(WelfareErrorCode.TIME_INTERVAL)
                    return@onError
                }
            }
            failCallback?.invoke(WelfareErrorCode.OTHER)
        }
    }
}
