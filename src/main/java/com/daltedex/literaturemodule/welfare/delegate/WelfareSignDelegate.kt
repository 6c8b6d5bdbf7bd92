package com.daltedex.literaturemodule.welfare.delegate

import android.content.Context
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.welfare.bean.WelfareSignV2Info

/**
 * The sign-in experiment groups of the discount check-in dialog, read from the sign module's v2
 * info (see [WelfareRewardDelegate]): group 2 earns the second half of the reward by one task,
 * group 3 by reading in the partner app.
 */
object WelfareSignDelegate {

    fun getSignV2Info(): WelfareSignV2Info? = WelfareRewardDelegate.getSignV2Info()

    fun isGroup2(): Boolean = WelfareRewardDelegate.getExpGroup() == "2"

    fun isGroup3(): Boolean = WelfareRewardDelegate.getExpGroup() == "3"

    /** The group 3 half reward is still open: read in the partner app for the day's minutes. */
    fun isReadDurationTask(): Boolean = WelfareRewardDelegate.isGroup3SignPending

    /** The new-book task is not done. */
    fun isDiscoverTask(): Boolean = WelfareRewardDelegate.hasUnfinishedTask()

    /** The continue-reading task is not done. */
    fun isContinueTask(): Boolean = WelfareRewardDelegate.hasUnfinishedBookTask()

    /** The task the button leads to: 3 the partner app, 2 the new books, 1 continue reading, 0 none. */
    fun getTaskGroup(): Int = when {
        isReadDurationTask() -> 3
        isDiscoverTask() -> 2
        isContinueTask() -> 1
        else -> 0
    }

    fun getDiscoverReward(): Int = WelfareRewardDelegate.taskRewardNum

    fun getContinueReward(): Int = WelfareRewardDelegate.readTaskRewardNum

    /** Opens the new books of the check-in task. */
    fun startTask(context: Context) {
        ActivityLauncher.startWelfareBook(context, "check_in")
    }
}
