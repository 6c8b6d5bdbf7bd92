/*
 * Handles the result of a general task request, following the reading-task flow without the
 * running flag or reward-status reset. Success updates the matching task detail, credits rewardNum
 * only, calls back and refetches the welfare center. Failure reports ALREADY_DONE for code 530012
 * and OTHER for everything else.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.library.result.CallbackObserver
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode

class DoTaskObserver(private val taskId: String, private val successCallback: ((WelfareDoTaskResult) -> Unit)?, private val failCallback: ((WelfareErrorCode) -> Unit)?): (CallbackObserver<WelfareDoTaskResult>) -> Unit {

    override fun invoke(receiver: CallbackObserver<WelfareDoTaskResult>) {
        receiver.onSuccess {
            // If no detail matches taskId, the update is skipped, but coins are still added and
            // the callbacks still run.
            WelfareManager.findTaskDetailByTaskId(taskId)?.also { entity: WelfareDetailEntity ->
                entity.finishedNum++
                entity.lastFinishedTime = (System.currentTimeMillis() / 1000).toInt()
            }
            WelfareManager.addCoins(it.rewardNum)
            successCallback?.invoke(it)
            WelfareManager.fetchWelfareCenter()
        }
        receiver.onError { e ->
            if (e is JLHttpException) {
                if (e.errorCode == 530012) {
                    failCallback?.invoke(WelfareErrorCode.ALREADY_DONE)
                    return@onError
                }
            }
            failCallback?.invoke(WelfareErrorCode.OTHER)
        }
    }
}
