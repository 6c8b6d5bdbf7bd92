package com.daltedex.literaturemodule.welfare.adapter

import androidx.fragment.app.FragmentActivity
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.welfare.WelfareFragment
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareModuleEntity
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.dialog.CheckInDialog
import com.daltedex.literaturemodule.welfare.view.WelfareOnceView
import com.daltedex.literaturemodule.welfare.view.WelfareReadingView
import com.daltedex.literaturemodule.welfare.view.WelfareSignInView
import com.daltedex.literaturemodule.welfare.view.WelfareSpecialView
import com.dorvitec.business.wwkk

class WelfareAdapter(
    private val callback: WelfareAdapterCallback,
    private val rewardPage: Boolean
) : BaseNovelMultiItemQuickAdapter<WelfareModuleEntity, BaseViewHolder>(null) {

    interface WelfareAdapterCallback {
        fun onLoginRequest()
        fun onTaskComplete()
        fun onRewardRefresh()
    }

    /**
     * These hold the last bound view of each type so lifecycle and refresh calls can reach it.
     * Each stays null until its item type has been bound.
     */
    private var specialView: WelfareSpecialView? = null
    private var readingView: WelfareReadingView? = null
    private var onceView: WelfareOnceView? = null
    /**
     * Zero means no request is pending. A positive value is the source of a trip to the system
     * notification settings, and it is checked on the next resume.
     */
    private var pendingSource = 0

    init {
        // type
        addItemType(0, R.layout.frag_welfare_item_type0) // 签到
        addItemType(1, R.layout.frag_welfare_item_type1) // 专属福利
        addItemType(2, R.layout.frag_welfare_item_type2) // 阅读福利
        addItemType(3, R.layout.frag_welfare_item_type3) // 单次福利
        addItemType(99, R.layout.frag_welfare_item_type99)
    }

    fun getRewardPage() = rewardPage

    fun pauseViews() {
        specialView?.pause()
        readingView?.pauseProgressAnimation()
    }

    fun onResume() {
        specialView?.resume()
        onceView?.refreshOnResume()
        readingView?.resumeProgressAnimation()

        // Success is reported only if notifications are now enabled on return from settings.
        if (pendingSource > 0) {
            if (NotificationPermissionUtils.isNotificationEnabled(wwkk.getCurActivity() ?: mContext)) {
                EventReporter.reportValue(
                    "notification_success",
                    "source",
                    pendingSource
                )
                WelfareManager.finishNotificationTask(
                    mContext,
                    0
                ) {}
            }
            // This is cleared whether or not permission was granted, so one trip to settings is
            // handled on at most one resume.
            pendingSource = 0
        }
    }

    override fun convert(helper: BaseViewHolder, item: WelfareModuleEntity) {
        when (helper.itemViewType) {
            2 -> {
                val readingView = helper.getView<WelfareReadingView>(R.id.welfare_item_type2)
                readingView.bindCallback(callback)
                this.readingView = readingView
            }
            1 -> {
                val specialView = helper.getView<WelfareSpecialView>(R.id.welfare_item_type1)
                specialView.bind(callback)
                this.specialView = specialView
            }
            3 -> {
                val onceView = helper.getView<WelfareOnceView>(R.id.welfare_item_type3)
                onceView.bind(callback)
                this.onceView = onceView
            }
            0 -> {
                val signInView = helper.getView<WelfareSignInView>(R.id.welfare_item_type0)
                signInView.bindData(item) {
                    if (it != null && it.isToday == 1 && WelfareRewardDelegate.shouldShowSignGuide()) {
                        // Day is the 1-based position of the tapped entry, e.g. the third entry
                        // gives index 2, so day 3. Null signIns gives day 1; an entry not found
                        // gives day 0.
                        val day = (item.signIns?.indexOf(it) ?: 0) + 1
                        // checkin button click event
                        // day: 签到第几天
                        EventReporter.reportPath(
                            "rewards_check_button_click",
                            mapOf(
                                "day" to day,
                                "type" to 2
                            )
                        )
                        (mContext as? FragmentActivity)?.let { activity ->
                            activity.supportFragmentManager?.let { fm ->
                                val signModule = WelfareManager.getSignModule()
                                // The dialog opens only when the manager has a sign module with
                                // sign-ins; otherwise the tap only reports the event.
                                signModule?.signIns?.let { signIns ->
                                    val from = if (getRewardPage()) {
                                        "reward_page"
                                    } else {
                                        "reward_tab"
                                    }
                                    CheckInDialog.show(
                                        fm,
                                        WelfareFragment.getCheckInSource(),
                                        from,
                                        signIns
                                    ) {
                                        // The dialog's callback starts the notification request
                                        // with source 7.
                                        handleOnceClick(7)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With no reading view bound yet, the reading item counts as shown.
     */
    fun isReadingItemShown(position: Int) = readingView?.checkExposure(position) ?: true

    private fun requestNotificationTask(source: Int) {
        if (!NotificationPermissionUtils.isNotificationEnabled(wwkk.getCurActivity() ?: mContext)) {
            (mContext as? FragmentActivity)?.let {
                // The source is kept only when settings can actually be opened from a
                // FragmentActivity, so onResume has something to report.
                pendingSource = source
                NotificationPermission.openNotificationSettings(it)
            }
        } else {
            WelfareManager.finishNotificationTask(
                mContext,
                0
            ) {}
        }
    }

    fun refreshReadingView() {
        readingView?.resetExposure()
    }

    fun refreshOnceView() {
        onceView?.trackShow()
    }

    fun refreshSpecialView() {
        specialView?.bind(callback)
    }

    /**
     * The once view's own request flow is preferred. The adapter's request is used only while no
     * once view has been bound.
     */
    fun handleOnceClick(source: Int) {
        onceView?.let {
            it.requestNotification(source)
        } ?: run {
            requestNotificationTask(source)
        }
    }
}
