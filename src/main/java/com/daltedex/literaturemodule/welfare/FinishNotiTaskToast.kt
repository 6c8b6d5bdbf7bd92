/*
 * Handles a successful notification-task completion by running onFinish and then inflating the
 * reading-reward toast layout. It fills that layout's text and reward fields and shows it as a
 * custom toast.
 */
package com.daltedex.literaturemodule.welfare

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult

class FinishNotiTaskToast(
    private val onFinish: () -> Unit,
    private val context: Context
) : (WelfareDoTaskResult) -> Unit {
    override fun invoke(result: WelfareDoTaskResult) {
        onFinish()
        val view =
            LayoutInflater.from(context).inflate(R.layout.toast_welfare_reading_reward, null).apply {
                // The safe calls skip a view that is absent from the layout instead of throwing.
                this.findViewById<TextView>(R.id.tvTxt)?.text =
                    ResUtils.getString2(R.string.joy_welfare_031)
                // The reward number from the result is formatted into the joy_welfare_016 string
                // pattern.
                this.findViewById<TextView>(R.id.tvReward)?.text =
                    String.format(ResUtils.getString2(R.string.joy_welfare_016), result.rewardNum)
            }
        ToastUtils.showCustomToast(
            context,
            view,
            15
        )
    }
}
