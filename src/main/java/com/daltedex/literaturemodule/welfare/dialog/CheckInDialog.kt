/*
 * Shows the daily check-in dialog, signs the user in for today and then turns into a result card
 * whose main button leads to a follow-up action. The companion methods set fields on a new
 * instance before showing it. onViewCreated runs setupViews, which fills trackParams and the first
 * UI. It then either previews the result at once (sign v2), calls doCheckIn (auto mode), or just
 * reports the show event. doCheckIn's callbacks call showRewardResult, which sets isCheckedIn and
 * at most one mode flag (isNewComerGuideShown, isNotificationGuide or taskType); the button
 * handler reads these flags in that order.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.dialog.DialogQueueManager
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadAppDelegate
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.view.CheckInPeriodView
import com.dorvitec.business.wwkk
import app.util.dimen.dp2px
import kotlinx.android.synthetic.main.dialog_tasks_check_in.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CheckInDialog : BaseDialogFragment() {
    /**
     * When true, setupViews hides the root and signs in at once instead of waiting for a tap.
     */
    private var autoCheckIn = false
    private var signInList: List<WelfareSignInEntity>? = null
    /**
     * Set only by showRewardResult; switches the main button from signing in to the result
     * actions.
     */
    private var isCheckedIn = false //已签到
    private var isNewComerGuideShown = false
    /**
     * Filled from getPendingTaskType in the newcomer branch; values 1 to 4 pick the button text
     * and where a tap leads, any other value leaves a dimmed button that only closes.
     */
    private var remainingTaskCount = 0
    private var isNotificationGuide = false
    /**
     * Filled from signTaskType in the sign v2 branch; a value above 0 makes the button open a task
     * instead of closing.
     */
    private var taskType = 0
    private var enableNotificationCallback: (() -> Unit)? = null
    private var source = ""
    private var position = ""

    /**
     * One map shared by every event of this dialog; "type" and "action" are overwritten as the
     * state changes, so each report carries the latest values.
     */
    private val trackParams = mutableMapOf<String, Any>()

    companion object {
        private const val TAG = "TAG_WELFARE_TAB"

        /**
         * 常规签到弹窗
         */
        fun show(
            fm: FragmentManager,
            source: String,
            position: String,
            data: List<WelfareSignInEntity>,
            enableNotificationCallback: (() -> Unit)?
        ) {
            // Unlike showWithAutoCheckIn, this path does not check for an existing dialog or
            // today's sign-in state.
            CheckInDialog().apply {
                this.source = source
                this.position = position
                signInList = data
                this.enableNotificationCallback = enableNotificationCallback
            }.show(fm, TAG)
        }

        /**
         * 带自动签到功能的弹窗
         */
        fun showWithAutoCheckIn(
            fm: FragmentManager,
            source: String,
            position: String,
            autoCheckIn: Boolean,
            data: List<WelfareSignInEntity>,
            enableNotificationCallback: (() -> Unit)?
        ) {
            // Skips showing if a dialog with the same tag is already attached. If no entry is
            // marked as today, firstOrNull gives null, isCheckedIn is false and the dialog still
            // shows.
            if (fm.findFragmentByTag(TAG) != null) return
            val isCheckedIn = (data.firstOrNull { it.isToday == 1 })?.hasSignIn == 1
            if (isCheckedIn) return
            CheckInDialog().apply {
                this.source = source
                this.position = position
                this.autoCheckIn = autoCheckIn
                signInList = data
                this.enableNotificationCallback = enableNotificationCallback
            }.show(fm, TAG)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_tasks_check_in
    }

    override fun setupWindow() {
        dialog?.window?.let { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
            // The listener re-applies the same flags whenever system UI visibility changes, so
            // bars that the user reveals hide again.
            window.decorView.setOnSystemUiVisibilityChangeListener(DecorViewUiListener(window))
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.attributes.dimAmount = 0.6f
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before content is added, so this runs before
        // super.onCreateView inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the caller's callback once the view is gone, so the dialog no longer holds
        // whatever the lambda captured.
        enableNotificationCallback = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // 延迟200ms后交由弹窗队列处理
        activity?.let {
            // Uses the activity's scope, so the coroutine outlives this dialog but is cancelled if
            // the activity is destroyed first.
            it.lifecycleScope.launch(Dispatchers.Main) {
                delay(200L)
                DialogQueueManager.showHeyBeautyDialog(it)
            }
        }
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews runs first; in auto mode it may already call doCheckIn before the click
        // listeners are set.
        setupViews()
        bindClickListeners()
    }

    private fun setupViews() {
        trackParams["source"] = source
        trackParams["position"] = position
        trackParams["member"] = VipDelegate.getVipStatus()
        trackParams["member_coins"] = VipDelegate.getVipBookCoinsCount()
        if (autoCheckIn) {
            // Stays invisible until showRewardResult makes it visible, so the unsigned state never
            // flashes during an auto sign-in.
            root?.visibility = View.INVISIBLE
        }
        if (position == "read") {
            AppStateCache.setReaderCheckInShow(true)
        }
        tv_btn_check_in?.text = ResUtils.getString2(R.string.joy_tasks_003)
        tv_daily_checkin?.visibility = View.VISIBLE
        tv_check_in_success?.visibility = View.GONE
        tv_check_in_success_amount?.visibility = View.GONE
        tv_subtitle?.visibility = View.GONE
        iv_close?.visibility = View.GONE
        ll_btn?.alpha = 1f

        signInList?.let {
            view_check_in_list?.bind(it.toMutableList(), source = "dialog")
            val signInInfoData = it.firstOrNull { it.isToday == 1 }
            // Day is the 1-based position of today's entry; with no today entry, indexOf(null)
            // gives -1 and day is 0.
            trackParams["day"] = it.indexOf(signInInfoData) + 1
            var dayRewardNum = signInInfoData?.rewardNum ?: 0
            if (WelfareRewardDelegate.isInSignExpGroup) {
                val signV2Info = WelfareRewardDelegate.getSignV2Info()
                if (signV2Info != null && !signV2Info.showAllReward) {
                    val dayRewardGroup2 = WelfareRewardDelegate.getSignV2Info()?.group2TodayHalfReward ?: 0
                    // In the experiment group with showAllReward false, the half reward is taken
                    // off the shown amount: rewardNum 20 and group2TodayHalfReward 10 show +10,
                    // and a result below zero is clamped to 0.
                    dayRewardNum = (dayRewardNum - dayRewardGroup2).coerceAtLeast(0)
                }
            }
            tv_btn_check_in_amount?.text = "+$dayRewardNum"
        }

        val vipExtraCount = VipDelegate.getVipSignExtraCount()
        if (vipExtraCount > 0) { //VIP用户更新弹窗UI展示
            view_check_in_list?.setPadding(10.dp2px, 0, 10.dp2px, 16.dp2px)
            ll_vip_extra_coins?.visibility = View.VISIBLE
            tv_vip_extra_coins?.text = ResUtils.formatString(R.string.joy_tasks_011, vipExtraCount)
        }

        trackParams["type"] = 0
        // Sign v2 skips the request and previews the result at once: rewardNum 25 with a VIP extra
        // of 5 gives 25 / 2 = 12 (integer division) plus 5, so 17. Passing false keeps the
        // newcomer guide out of this preview.
        if (WelfareRewardDelegate.shouldShowSignGuide()) { //签到v2
            val dayRewardNum = signInList?.firstOrNull { it.isToday == 1 }?.rewardNum ?: 0
            showRewardResult(dayRewardNum / 2 + vipExtraCount, false)
        } else if (autoCheckIn) {
            doCheckIn()
        } else {
            // Only the manual path reports the show event here; the other paths report it inside
            // showRewardResult.
            EventReporter.reportPath("rewards_check_in_show", trackParams)
        }
    }

    private fun bindClickListeners() {
        iv_close?.setOnClickListener {
            trackParams["action"] = "close"
            EventReporter.reportPath("rewards_check_in_click", trackParams)
            if (isNotificationGuide) {
                EventReporter.reportPath("notification_click", mapOf("source" to 7, "action" to 2))
            }
            dismissAllowingStateLoss()
        }

        ll_btn?.setOnClickListener {
            // Taps within 1000 ms of the previous one are ignored, so a second tap cannot start a
            // second sign-in request.
            if (DoubleClickChecker.isDoubleClick(1000L)) return@setOnClickListener
            // The branches are checked in priority order. Before sign-in a tap signs in. After
            // sign-in the newcomer guide wins over the notification prompt, which wins over a sign
            // v2 task. Otherwise the tap only closes.
            if (!isCheckedIn) {
                trackParams["action"] = "click"
                EventReporter.reportPath("rewards_check_in_click", trackParams)
                // For positions in the sign experiment, the tap opens the welfare page instead of
                // signing in here.
                if (WelfareRewardDelegate.isPositionInSignExp(position)) {
                    ActivityLauncher.startWelfare(requireContext(), true)
                    dismissAllowingStateLoss()
                } else {
                    doCheckIn()
                }
            } else if (isNewComerGuideShown) { // 签到成功、新手引导
                trackParams["action"] = "click"
                EventReporter.reportPath("rewards_check_in_click", trackParams)
                context?.let {
                    // Values 1 to 4 open their destination; any other value only closes the
                    // dialog.
                    when (remainingTaskCount) {
                        1 -> ActivityLauncher.startWelfareBook(it, "check_in")
                        2 -> WelfareRewardDelegate.continueReading(it)
                        3 -> ActivityLauncher.startAudioTrailer(it, "reward")
                        4 -> ActivityLauncher.openYmlInCity()
                    }
                }
                dismissAllowingStateLoss()
            } else if (isNotificationGuide) { //领取通知奖励
                trackParams["action"] = "enable"
                EventReporter.reportPath("rewards_check_in_click", trackParams)
                // The caller's callback does the enabling; the dialog only reports the tap and
                // closes.
                enableNotificationCallback?.invoke()
                EventReporter.reportPath("notification_click", mapOf("source" to 7, "action" to 1))
                dismissAllowingStateLoss()
            } else if (taskType > 0) { // 签到成功、签到v2
                trackParams["action"] = "click"
                EventReporter.reportPath("rewards_check_in_click", trackParams)
                context?.let {
                    when (taskType) {
                        1 -> ActivityLauncher.startWelfareBook(it, "check_in")
                        2 -> WelfareRewardDelegate.continueReading(it)
                        3 -> {
                            // When the app is not installed and the task's installStatus is not
                            // 300, the guide dialog is shown. In every other case the package is
                            // launched directly.
                            if (!ReadAppDelegate.isAppInstalled()) {
                                if (ReadAppDelegate.getTask()?.installStatus != 300) {
                                    (context as? FragmentActivity)?.run {
                                        ReadAppGuideDialog.show(supportFragmentManager, "checkin")
                                    }
                                } else {
                                    WelfareManager.launchPackageWithBook(context, "com.novel.fiction.read.story.book")
                                }
                            } else {
                                WelfareManager.launchPackageWithBook(context, "com.novel.fiction.read.story.book")
                            }
                        }
                        else -> {}
                    }
                }
                dismissAllowingStateLoss()
            } else {
                // No follow-up applies, so the tap is reported as "tomorrow" and the dialog only
                // closes.
                trackParams["action"] = "tomorrow"
                EventReporter.reportPath("rewards_check_in_click", trackParams)
                dismissAllowingStateLoss()
            }
        }
    }

    private fun doCheckIn() {
        // The loading view stays visible until one of the two callbacks hides it.
        pbLoading?.visibility = View.VISIBLE
        WelfareManager.doSignIn({
            //签到成功
            pbLoading?.visibility = View.GONE
            if (WelfareRewardDelegate.isGroup3HalfRewardClaimed()) {
                // Updates the status on the cached sign v2 info, so later reads of that object see
                // the new value without a refetch.
                WelfareRewardDelegate.getSignV2Info()?.group3TodayHalfRewardStatus = 2
            }
            if (autoCheckIn) {
                // In auto mode the welfare center is refetched after 1 s. The post is tied to
                // pbLoading's lifecycle, so it is dropped if the view goes away first.
                pbLoading?.postDelayedOnLifecycle(1000L) {
                    WelfareManager.fetchWelfareCenter()
                }
            }
            showRewardResult(it.rewardNum)
        }, error@{ errorCode, message ->
            pbLoading?.visibility = View.GONE
            when (errorCode) {
                // An already-done answer still shows a result card, with the reward computed
                // locally: rewardNum 30 under the sign guide gives 30 / 2 = 15, plus a VIP extra
                // of 5, so 20.
                WelfareErrorCode.ALREADY_DONE,
                WelfareErrorCode.REWARD_DONE -> {
                    ToastUtils.showStyledToast(context ?: wwkk.getAppContext(), message)
                    val dayRewardNum = signInList?.firstOrNull { it.isToday == 1 }?.rewardNum ?: 0
                    val dayRewardReal =
                        if (WelfareRewardDelegate.shouldShowSignGuide()) dayRewardNum / 2 else dayRewardNum
                    showRewardResult(dayRewardReal + VipDelegate.getVipSignExtraCount())
                }

                else -> {
                    ToastUtils.showStyledToast(
                        context ?: wwkk.getAppContext(),
                        ResUtils.getString2(R.string.joy_tasks_013)
                    )
                    // Any other error shows a generic toast and closes without a result card.
                    dismissAllowingStateLoss()
                }
            }
        })
    }

    /**
     * The autoCheckIn parameter, not the field, decides whether the newcomer guide may show. Only
     * the sign v2 preview passes false; the default is true.
     */
    private fun showRewardResult(reward: Int, autoCheckIn: Boolean = true) {
        root?.visibility = View.VISIBLE
        if (VipDelegate.getVipSignExtraCount() > 0) {
            //VIP用户更新弹窗UI展示
            cl_container?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                height = 372.dp2px
            }
        }
        isCheckedIn = true
        signInList?.run {
            // Marks today's entry as signed on the shared list, so the rebind below draws it
            // signed. The button amount shows nextRewardNum unless a later branch overwrites it.
            firstOrNull { it.isToday == 1 }?.run {
                hasSignIn = 1
                tv_check_in_success_amount?.text = "+${reward}"
                tv_btn_check_in_amount?.text = "+${nextRewardNum}"
            }
        }
        signInList?.let {
            view_check_in_list?.bind(it.toMutableList(), source = "dialog")
        }
        ll_vip_extra_coins?.visibility = View.GONE
        tv_daily_checkin?.visibility = View.GONE
        tv_check_in_success?.visibility = View.VISIBLE
        tv_check_in_success_amount?.visibility = View.VISIBLE
        tv_subtitle?.visibility = View.VISIBLE
        tv_subtitle?.text = " · ${ResUtils.getString2(R.string.joy_tasks_014)} ·"
        iv_close?.visibility = View.VISIBLE
        (ll_btn?.layoutParams as? ConstraintLayout.LayoutParams)?.bottomMargin = 25.dp2px
        val newUserDetail = WelfareManager.getNewUserDetail()
        // The newcomer guide replaces the list and returns early, so neither the notification
        // branch nor the sign v2 branch runs.
        if (autoCheckIn && newUserDetail != null && !newUserDetail.isAcquired) { //新手引导
            tv_subtitle?.visibility = View.GONE
            view_check_in_list?.visibility = View.GONE
            isNewComerGuideShown = true
            view_new_comer_guide?.visibility = View.VISIBLE
            val startDate = DateTimeUtils.formatShortDate(newUserDetail.startTimestamp)
            val endDate = DateTimeUtils.formatShortDate(newUserDetail.endTimestamp)
            // The timestamps are multiplied by 1000 before the day count, and one is added to it.
            // If daysBetween returns 6, days is 7, and with rewardNum 10 the total is 70.
            val days = DateTimeUtils.daysBetween(
                newUserDetail.startTimestamp * 1000,
                newUserDetail.endTimestamp * 1000
            ) + 1
            val singleRewardNum = newUserDetail.rewardNum
            val totalRewardNum = days * singleRewardNum
            tv_new_comer_reward?.text = "+$totalRewardNum"
            tv_new_comer_period?.text = "$startDate-$endDate"
            val tvContent = tv_new_comer_content
            val sb = SpannableStringBuilder()
            val input = ResUtils.formatString(R.string.joy_welfare_203, 3, singleRewardNum, totalRewardNum)
            sb.append(input)
            // TypefaceSpan with a Typeface argument needs API 28; on older versions the text is
            // shown without bold spans.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Only the first match of each number in the text is bolded; a number that does
                // not appear is skipped.
                var start = input.indexOf("$singleRewardNum")
                if (start >= 0) {
                    sb.setSpan(
                        TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        start,
                        start + "$singleRewardNum".length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                start = input.indexOf("$totalRewardNum")
                if (start >= 0) {
                    sb.setSpan(
                        TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        start,
                        start + "$totalRewardNum".length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            tvContent?.text = SpannedString(sb)

            remainingTaskCount = WelfareRewardDelegate.getPendingTaskType()
            if (remainingTaskCount > 0) {
                tv_remain_task_guide?.run {
                    visibility = View.VISIBLE
                    text = ResUtils.getString2(R.string.joy_welfare_204)
                }
                tv_remain_task_guide?.setTextColor(Color.parseColor("#919191"))
            } else {
                // With no pending task the button is dimmed, and a tap falls to the newcomer
                // branch and just closes.
                ll_btn?.alpha = 0.4f
            }
            tv_btn_check_in?.run {
                val text = when (remainingTaskCount) {
                    1 -> {
                        iv_ad_tag?.visibility = View.VISIBLE
                        ResUtils.getString2(R.string.joy_tasks_022)
                    }

                    2 -> ResUtils.getString2(R.string.joy_welfare_004)
                    3 -> ResUtils.getString2(R.string.joy_audio_001)
                    4 -> ResUtils.getString2(R.string.joy_welfare_207)
                    else -> ResUtils.getString2(R.string.joy_tasks_005)
                }
                this.text = text
            }
            val incomeDesText = WelfareRewardDelegate.getRewardByType(remainingTaskCount)
            tv_btn_check_in_amount?.text = "+${incomeDesText}"
            trackParams["type"] = 7
            EventReporter.reportPath("rewards_check_in_show", trackParams)
            return
        }
        // The notification prompt needs reward details, notifications turned off and no sign v2
        // guide.
        val notificationDetail = WelfareManager.getNotificationDetail()
        if (notificationDetail != null
            && !NotificationPermissionUtils.isNotificationEnabled(wwkk.getAppContext())
            && !WelfareRewardDelegate.shouldShowSignGuide()
        ) {
            isNotificationGuide = true
            tv_btn_check_in_amount?.text = "+${notificationDetail.rewardNum}"
            tv_btn_check_in?.text = ResUtils.getString2(R.string.joy_welfare_034)
            trackParams["type"] = 1
            EventReporter.reportPath("rewards_check_in_show", trackParams)
            EventReporter.reportPath("notification_show", mapOf("source" to 7))
        } else if (WelfareRewardDelegate.shouldShowSignGuide()) { //签到v2
            tv_remain_task_guide?.visibility = View.VISIBLE
            tv_subtitle?.visibility = View.GONE
            // The shown amount starts at the half reward and adds the reward of the first pending
            // task found. The group3 reading task changes only the text, with a default of 60 when
            // no duration is cached.
            var incomeCoins = WelfareRewardDelegate.getSignV2Info()?.group2TodayHalfReward ?: 0
            taskType = WelfareRewardDelegate.signTaskType
            if (WelfareRewardDelegate.isGroup3SignPending) {
                val duration = WelfareRewardDelegate.getSignV2Info()?.readDurationPerday ?: 60
                tv_btn_check_in?.text = getString(R.string.joy_welfare_195, duration)
                trackParams["type"] = 6
                trackParams["is_readict"] = if (ReadAppDelegate.isAppInstalled()) 1 else 0
            } else if (WelfareRewardDelegate.hasUnfinishedTask()) {
                tv_btn_check_in?.text = ResUtils.getString2(R.string.joy_tasks_022)
                iv_ad_tag?.visibility = View.VISIBLE
                incomeCoins += WelfareRewardDelegate.taskRewardNum
                trackParams["type"] = 4
            } else if (WelfareRewardDelegate.hasUnfinishedBookTask()) {
                tv_btn_check_in?.text = ResUtils.getString2(R.string.joy_welfare_004)
                incomeCoins += WelfareRewardDelegate.readTaskRewardNum
                trackParams["type"] = 5
            }
            tv_btn_check_in_amount?.text = "+$incomeCoins"
            EventReporter.reportPath("rewards_check_in_show", trackParams)
        } else {
            // No follow-up applies: the button is dimmed and a tap only closes the dialog.
            tv_btn_check_in?.text = ResUtils.getString2(R.string.joy_tasks_005)
            ll_btn?.alpha = 0.4f
            trackParams["type"] = 2
            EventReporter.reportPath("rewards_check_in_show", trackParams)
        }
    }
}
