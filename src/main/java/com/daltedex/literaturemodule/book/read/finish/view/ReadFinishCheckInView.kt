package com.daltedex.literaturemodule.book.read.finish.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.extensions.getActivityFromView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.record.JLRecordLinearLayoutView
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareFragment
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.adapter.CheckInItemAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.dialog.CheckInDialog
import com.dorvitec.business.wwkk

class ReadFinishCheckInView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : JLRecordLinearLayoutView(context, attrs) {

    init {
        View.inflate(context, R.layout.view_read_finish_checkin_period, this)
    }

    private var checkInAdapter: CheckInItemAdapter? = null
    private var notifySource = 0

    private fun requestNotificationPermission(source: Int) {
        val activity = this@ReadFinishCheckInView.getActivityFromView() ?: return
        val isNotificationEnabled = NotificationPermissionUtils.isNotificationEnabled(activity)
        if (!isNotificationEnabled) {
            // The source is stored only when a request is actually made. onResume reads it once
            // the user returns.
            notifySource = source
            NotificationPermission.requestNotificationPermission(activity)
        }
    }

    override fun onViewAttached() {
    }

    override fun onViewDetached() {
    }

    fun showCheckIn(checkInList: List<WelfareSignInEntity>) {
        // indexOfFirst gives -1 when no entry is today, so "day" is reported as 0. Otherwise it is
        // 1-based: today at index 2 reports day 3.
        val checkInIndex = checkInList.indexOfFirst { it.isToday() == 1 }
        val trackParam = mutableMapOf<String, Any>(
                "day" to (checkInIndex + 1),
                "member" to VipDelegate.getVipStatus(),
                "member_coins" to VipDelegate.getVipBookCoinsCount()
        )
        trackParam["action"] = "show"
        EventReporter.reportPath("reward_end_entrance", trackParam)
        // The adapter is built once; later calls only replace its data through setNewData.
        if (checkInAdapter == null) {
            checkInAdapter = CheckInItemAdapter(checkInList, "reader")
        }
        val vipSignTipCount = VipDelegate.getVipSignExtraCount()
        if (vipSignTipCount > 0) {
            findViewById<LinearLayout>(R.id.ll_vip_tips)?.visibility = View.VISIBLE
            findViewById<DDinProSemiBoldTextView>(R.id.tv_vip_tips)?.text = ResUtils.formatString(R.string.joy_tasks_011, vipSignTipCount)
        } else {
            findViewById<LinearLayout>(R.id.ll_vip_tips)?.visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.rv_check_in_list)?.adapter = checkInAdapter
        // One span per entry keeps every day on a single row. The list must be non-empty because
        // GridLayoutManager rejects a span count below 1.
        findViewById<RecyclerView>(R.id.rv_check_in_list)?.layoutManager = GridLayoutManager(context, checkInList.size)
        checkInAdapter?.setNewData(checkInList)

        findViewById<DDinProSemiBoldTextView>(R.id.tv_check_in_btn)?.setOnClickListener {
            if (DoubleClickChecker.isDoubleClick(1000, it)) {
                return@setOnClickListener
            }
            // The listener captures this same map, so each click reports the day and VIP values
            // computed when showCheckIn ran, with "action" overwritten.
            trackParam["action"] = "click"
            EventReporter.reportPath("reward_end_entrance", trackParam)

            // Positions in the sign-in experiment open the welfare page instead of the check-in
            // dialog.
            if (WelfareRewardDelegate.instance.isPositionInSignExp("end")) {
                ActivityLauncher.startWelfare(context, true)
            } else {
                // Without a FragmentActivity context the click is tracked but shows no dialog.
                val fragmentManager = (context as? FragmentActivity)?.supportFragmentManager
                fragmentManager?.let { manager ->
                    CheckInDialog.showWithAutoCheckIn(manager, WelfareFragment.sourceName(), "end", true, checkInList) {
                        requestNotificationPermission(7)
                    }
                }
            }
        }
    }

    override fun onPause(pageName: String) {

    }

    override fun onResume(pageName: String) {
        // Success is reported only if notifications are now on. The source is cleared either way,
        // so each request is reported at most once.
        if (notifySource > 0) {
            if (NotificationPermissionUtils.isNotificationEnabled(wwkk.instance.context())) {
                EventReporter.reportValue("notification_success", "source", notifySource)
                WelfareManager.instance.finishNotificationTask(context, 0) {}
            }
            notifySource = 0
        }
    }

}
