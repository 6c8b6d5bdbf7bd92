/*
 * Handles a failed notification-task completion by running onFinish first, then choosing a toast
 * by error code. For the already-done and reward-done codes it also marks the notification task as
 * finished.
 */
package com.daltedex.literaturemodule.welfare

import android.content.Context
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode

class FinishNotiTaskError(
    private val onFinish: () -> Unit,
    private val context: Context
) : (WelfareErrorCode) -> Unit {
    override fun invoke(errorCode: WelfareErrorCode) {
        onFinish()
        when (errorCode) {
            WelfareErrorCode.ALREADY_DONE, WelfareErrorCode.REWARD_DONE -> {
                WelfareManager.getNotificationDetail()?.apply {
                    // finishedNum takes limitNum, or 1 when limitNum is null, and nothing changes
                    // if there is no notification detail.
                    this.finishedNum =
                        WelfareManager.getNotificationDetail()?.limitNum ?: 1
                }
                ToastUtils.showTextToast(context, ResUtils.getString2(R.string.joy_welfare_036))
            }
            else -> {
                ToastUtils.showTextToast(context, ResUtils.getString2(R.string.joy_welfare_032))
            }
        }
    }
}
