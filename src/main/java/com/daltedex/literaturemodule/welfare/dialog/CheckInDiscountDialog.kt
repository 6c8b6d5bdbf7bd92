/*
 * Shows the daily check-in list with the current price discount, lets the user check in, and then
 * may turn the same button into a link to a follow-up task. initViews paints the not-checked-in
 * state. The first button click runs doCheckIn. Through WelfareManager.signIn, it reaches
 * showCheckInSuccess on success or on an already-done error code. That sets checkedIn, and in
 * group 2 it also sets taskGroup, so the next click runs that task and dismisses. Every
 * StatRecorder event sends the one shared eventParams map, so keys set earlier (status, action,
 * task) stay in later events.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.daltedex.library.stat.event.EventTracker as StatRecorder
import com.daltedex.library.utils.PrefUtil as PrefsUtil
import com.daltedex.library.utils.ResUtils as ResUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.utils.ClickUtil
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadAppDelegate
import com.daltedex.literaturemodule.coin.delegate.PriceDiscountDelegate
import com.daltedex.literaturemodule.welfare.delegate.WelfareSignDelegate
import com.daltedex.literaturemodule.global.BookNavigator as GlobalDelegate
import com.dorvitec.business.wwkk
import kotlinx.android.synthetic.main.dialog_price_discount_check_in.*

class CheckInDiscountDialog : BaseDialogFragment(), View.OnClickListener {

    // Filled from WelfareManager's module entity. The entry with isToday == 1 is today's, and
    // showCheckInSuccess sets its hasSignIn to 1 in place.
    private var signInList: List<WelfareSignInEntity>? = null;

    // 是否已签到
    private var checkedIn = false
    // 签到后引导的任务类型，大于 0 时点击按钮执行对应任务
    private var taskGroup: Int = 0;


    // Keys pile up rather than reset. For example, a button click after a group 2 success sends
    // status 1, action "button" and whatever task was set.
    private var eventParams: MutableMap<String, Any> = mutableMapOf()

    // Runs at most once per dismissal, because onDismiss clears it after invoking.
    private var dismissCallback: (() -> Unit)? = null

    companion object {
        /**
         * Marks the dialog as shown in prefs when it is created, not when it is displayed, and
         * sets no dismiss callback.
         */
        fun newInstance(source: String): BaseDialogFragment {
            val dialog = CheckInDiscountDialog()
            PrefsUtil.setCheckInDiscountShown(true)
            return dialog
        }

        fun show(
            manager: FragmentManager?,
            dismissCallback: (() -> Unit)? = null
        ) {
            // A null manager returns before the prefs flag is written, so nothing is recorded as
            // shown.
            if (manager == null) return
            PrefsUtil.setCheckInDiscountShown(true)
            val dialog = CheckInDiscountDialog()
            dialog.dismissCallback = dismissCallback
            dialog.show(manager, "CheckInDiscountDialog")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Requested before the base class builds the view, because a window feature can only be
        // requested before content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)

    }

    override fun getLayoutId() = R.layout.dialog_price_discount_check_in

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared after invoking so a repeated onDismiss does not call it twice.
        dismissCallback?.invoke()
        dismissCallback = null
        super.onDismiss(dialog)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

    }

    // Resets checkedIn, taskGroup and status to 0 each time the view is created, so a recreated
    // view always starts in the not-checked-in layout.
    private fun initViews() {
        val data = WelfareManager.getModuleEntity()
        signInList = data?.signIns
        checkedIn = false;
        taskGroup = 0;
        eventParams["status"] = 0

        tv_daily_checkin?.visibility = View.VISIBLE
        tv_redeem_discount?.visibility = View.VISIBLE
        tv_check_in_success?.visibility = View.GONE
        tv_check_in_success_amount?.visibility = View.GONE
        tv_remain_task_guide?.visibility = View.GONE
        tv_price_discount_status?.text = ResUtil.getString(R.string.joy_price_discount_006)
        tv_price_discount_status?.setBackgroundResource(R.drawable.shape_price_discount_tag_not_effective)
        tv_discount?.let {
            // With no discount info, the label's text becomes null.
            it.text = PriceDiscountDelegate.getPriceDiscountInfo()?.let { info -> info.discount.toString() }
        }

        tv_btn_check_in?.text = ResUtil.getString(R.string.joy_price_discount_009)
        iv_coin?.visibility = View.GONE
        tv_btn_check_in_amount?.visibility = View.GONE

        signInList?.let {
            // Binds a mutable copy of the list. showCheckInSuccess binds again after marking
            // today's entry.
            view_check_in_list?.bind(it.toMutableList(), "discount_dialog")
        }

        iv_close?.setOnClickListener(this)
        ll_btn?.setOnClickListener(this)
        // First show event, sent with status 0.
        StatRecorder.record("discount_check_in_pop_show", eventParams)

    }

    override fun setupWindow() {
        dialog?.window?.let {

            applyWindowStyle(it)

            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The background is made transparent so only the layout's own shapes show over the
            // 0.75 dim.
            it.attributes.dimAmount = 0.75f
        }
    }

    override fun onClick(v: View?) {
        // A second click within 600 ms is ignored, which keeps doCheckIn from being started twice.
        if (ClickUtil.isFastClick(600L, v)) {
            return
        }
        when (v?.id) {
            R.id.iv_close -> {
                eventParams["action"] = "close"
                StatRecorder.record("discount_check_in_pop_click", eventParams)
                dismissAllowingStateLoss()
            }

            R.id.ll_btn -> {
                eventParams["action"] = "button"
                StatRecorder.record("discount_check_in_pop_click", eventParams)
                if (!checkedIn) {
                    doCheckIn()
                } else {
                    // Group 1 opens reading, group 2 starts the sign task, and group 3 handles the
                    // read app. Any other positive value just dismisses, and both branches end by
                    // dismissing.
                    if (taskGroup > 0) {
                        when (taskGroup) {
                            1 -> {
                                context?.let {
                                    GlobalDelegate.navigateToRead(it, "check_in")
                                }

                            }
                            2 -> {
                                context?.let {
                                    WelfareSignDelegate.startTask(it)
                                }
                            }
                            3 -> {
                                if (!ReadAppDelegate.isReadAppInstalled()) {
                                    val app = ReadAppDelegate.getReadAppTask()
                                    // When the task reports installStatus 300, the package is
                                    // launched directly. Otherwise the guide dialog opens, but
                                    // only if the context is a FragmentActivity.
                                    if (app?.installStatus == 300) {
                                        WelfareManager.launchApp(
                                            context,
                                            "com.novel.fiction.read.story.book"
                                        )
                                    } else {
                                        (context as? FragmentActivity)?.let {
                                            ReadAppGuideDialog.show(it.supportFragmentManager, "checkin")
                                        }
                                    }
                                } else {
                                    WelfareManager.launchApp(context, "com.novel.fiction.read.story.book")
                                }
                            }
                        }
                        dismissAllowingStateLoss()
                    } else {
                        dismissAllowingStateLoss()
                    }
                }
            }
        }
    }

    private fun doCheckIn() {
        // The spinner is hidden in both callbacks. Success passes the server's rewardNum to
        // showCheckInSuccess.
        pbLoading?.visibility = View.VISIBLE
        WelfareManager.signIn({

            pbLoading?.visibility = View.GONE
            // In group 3, a successful sign-in sets group3TodayHalfRewardStatus on the shared sign
            // info to 2.
            if (WelfareSignDelegate.isGroup3()) WelfareSignDelegate.getSignV2Info()?.group3TodayHalfRewardStatus = 2

            showCheckInSuccess(it.rewardNum)

        }, { code, message ->
            pbLoading?.visibility = View.GONE
            when (code) {
                // When the server says today's check-in is already done, the reward is rebuilt
                // locally. Take today's rewardNum, halve it with integer division in group 2, and
                // add the VIP reward. For example, 31 in group 2 gives 15, and with a VIP reward
                // of 10 the result is "+25".
                WelfareErrorCode.ALREADY_DONE, WelfareErrorCode.REWARD_DONE -> {
                    ToastUtils.showStyledToast(context ?: wwkk.getAppContext(), message)
                    val rewarded =
                        signInList?.find { it.isToday == 1 }?.rewardNum ?: 0
                    showCheckInSuccess(
                        (if (WelfareSignDelegate.isGroup2()) rewarded / 2 else rewarded) +
                                VipDelegate.getVipSignInReward()
                    )
                }
                else -> {
                    // Any other error shows a generic toast and closes the dialog without a
                    // checked-in state.
                    ToastUtils.showStyledToast(context ?: wwkk.getAppContext(), ResUtil.getString(R.string.joy_tasks_013))
                    dismissAllowingStateLoss()
                }
            }
        })
    }

    // Sets checkedIn first, so the next click skips doCheckIn even if the dialog is then dismissed
    // below. It also marks today's entry and the discount info as signed.
    private fun showCheckInSuccess(rewardNum: Int) {
        checkedIn = true
        eventParams["status"] = 1

        signInList?.find { it.isToday == 1 }?.let {
            it.hasSignIn = 1
            tv_check_in_success_amount?.text = "+$rewardNum"
            // This value is overwritten at the end of the group 2 branch. It stays only for the
            // moment before other groups dismiss.
            tv_btn_check_in_amount?.text = "+${it.nextRewardNum}"
        }
        PriceDiscountDelegate.getPriceDiscountInfo()?.todayHasSign = 1

        signInList?.let {
            view_check_in_list?.bind(it.toMutableList(), "discount_dialog")
        }

        tv_daily_checkin?.visibility = View.GONE
        tv_redeem_discount?.visibility =
            View.GONE
        tv_check_in_success?.visibility =
            View.VISIBLE
        tv_check_in_success_amount?.visibility = View.VISIBLE
        // Hidden here, then shown again just below for group 2 only.
        tv_remain_task_guide?.visibility = View.GONE

        tv_price_discount_status?.text = ResUtil.getString(R.string.joy_price_discount_003)
        tv_price_discount_status?.setBackgroundResource(R.drawable.shape_price_discount_tag_effective)

        iv_coin?.visibility = View.VISIBLE
        tv_btn_check_in_amount?.visibility = View.VISIBLE

        // Only group 2 keeps the dialog open and sets taskGroup. Every other group closes right
        // after the success layout is painted.
        if (WelfareSignDelegate.isGroup2()) {
            tv_remain_task_guide?.visibility = View.VISIBLE
            // Starts from group2TodayHalfReward (0 if missing) and adds the discover or continue
            // reward. The read-duration task adds nothing. For example, 15 plus a discover reward
            // of 20 shows "+35".
            var nextRewardNum = WelfareSignDelegate.getSignV2Info()?.group2TodayHalfReward ?: 0;
            taskGroup = WelfareSignDelegate.getTaskGroup()

            if (WelfareSignDelegate.isReadDurationTask()) {
                // Falls back to 60 minutes when the sign info or its value is missing.
                val minute = WelfareSignDelegate.getSignV2Info()?.readDurationPerday ?: 60
                context?.let {
                    tv_btn_check_in?.text = it.getString(R.string.joy_welfare_195, minute)
                }
                eventParams["task"] = "readict-readict"
            } else if (WelfareSignDelegate.isDiscoverTask()) {
                tv_btn_check_in?.text =
                    ResUtil.getString(R.string.joy_tasks_022)
                iv_ad_tag?.visibility = View.VISIBLE
                nextRewardNum += WelfareSignDelegate.getDiscoverReward()
                eventParams["task"] = "discover"
            } else if (WelfareSignDelegate.isContinueTask()) {
                tv_btn_check_in?.text =
                    ResUtil.getString(R.string.joy_welfare_004)
                nextRewardNum += WelfareSignDelegate.getContinueReward()
                eventParams["task"] = "continue"
            }
            tv_btn_check_in_amount?.text = "+$nextRewardNum"
            // Second show event, now with status 1 and the task key, if one of the three task
            // checks matched.
            StatRecorder.record("discount_check_in_pop_show", eventParams)
        } else {
            dismissAllowingStateLoss()
        }
    }
}
