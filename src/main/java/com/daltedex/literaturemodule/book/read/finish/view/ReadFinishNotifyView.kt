package com.daltedex.literaturemodule.book.read.finish.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.view.record.JLRecordLinearLayoutView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.finish.ReadFinishNotifyDialog
import com.daltedex.literaturemodule.book.read.finish.adapter.OngoingPlanAdapter
import com.daltedex.literaturemodule.book.store.flow.model2.OngoingNotifyInfo
import com.daltedex.literaturemodule.book.store.flow.model2.OngoingPlan
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.dorvitec.business.wwkk
import app.util.dimen.dp

/**
 *  ongoing 提醒设置流程
 */
class ReadFinishNotifyView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : JLRecordLinearLayoutView(context, attrs) {

    private var planAdapter: OngoingPlanAdapter? = null
    private var status = 0
    private var sourceType = 0
    private var waitingForPermission = false
    private var trackParams: MutableMap<String, Any> = mutableMapOf()

    init {
        View.inflate(context, R.layout.view_read_finish_notify, this)
        bindNotifyClick()
    }

    private fun bindNotifyClick() {
        findViewById<LinearLayout>(R.id.llNotify)?.setOnClickListener {
            if (DoubleClickChecker.isDoubleClick(600)) return@setOnClickListener

            // The flag is saved before the permission check. Together with
            // refreshNotifyState(true) below, the button shows as checked even while notifications
            // are still off.
            markNotificationSet(sourceType)
            val enabled = NotificationPermissionUtils.isNotificationEnabled(wwkk.instance.context())
            if (!enabled) {
                val activity = context as? FragmentActivity
                if (activity != null) {
                    // Consumed in onResume after the dialog, where the permission result is
                    // checked.
                    waitingForPermission = true
                    val fragmentManager = activity.supportFragmentManager
                    ReadFinishNotifyDialog.show(fragmentManager, status)
                }
            } else {
                val tip = if (status == 0) ResUtils.getString2(R.string.joy_ongoing_020) else ResUtils.getString2(R.string.joy_ongoing_019)
                ToastUtils.showLongToast(context, tip)
            }
            trackParams["notification_status"] = if (enabled) "ON" else "OFF"
            if (status == 0) {
                EventReporter.reportPath("reminder_button_click", trackParams)
            } else {
                EventReporter.reportPath("Update_Schedule_button_click", trackParams)
            }
            refreshNotifyState(true)
        }
    }

    private fun markNotificationSet(source: Int) {
        val prefernce = PreferenceStore.instance
        // The key is per source type, e.g. sourceType 2 uses "BOOK_ONGOING_NOTI_KEY_2". It
        // persists, so the button stays checked for that source in later views.
        prefernce.putBoolean("BOOK_ONGOING_NOTI_KEY_$source", true)
    }

    private fun isNotificationSet(source: Int): Boolean {
        val prefernce = PreferenceStore.instance
        return prefernce.getBoolean("BOOK_ONGOING_NOTI_KEY_$source", false)
    }

    private fun refreshNotifyState(isClicked: Boolean = false) {
        val enabled = NotificationPermissionUtils.isNotificationEnabled(wwkk.instance.context())
        // The checked state needs the stored per-source flag plus either enabled notifications or
        // a click made in this session. Without that click, a flag saved earlier is ignored while
        // notifications are off.
        if ((enabled || isClicked) && isNotificationSet(sourceType)) {
            findViewById<LinearLayout>(R.id.llNotify)?.isEnabled = false
            findViewById<AppCompatImageView>(R.id.ivNotify)?.setImageResource(R.drawable.ic_ongoing_notify_checked)
            findViewById<ManropeBoldTextView>(R.id.tvNotify)?.text = ResUtils.getString2(if (status == 0) R.string.joy_ongoing_010 else R.string.joy_ongoing_009)
            findViewById<ManropeRegularTextView>(R.id.tvStayedTips)?.text = ResUtils.getString2(R.string.joy_ongoing_016)
        } else {
            findViewById<LinearLayout>(R.id.llNotify)?.isEnabled = true
            findViewById<AppCompatImageView>(R.id.ivNotify)?.setImageResource(R.drawable.ic_ongoing_notify)
            findViewById<ManropeBoldTextView>(R.id.tvNotify)?.text = ResUtils.getString2(if (status == 0) R.string.joy_ongoing_008 else R.string.joy_ongoing_003)
            findViewById<ManropeRegularTextView>(R.id.tvStayedTips)?.text = ResUtils.getString2(R.string.joy_ongoing_007)
        }
    }

    fun bindOngoingInfo(ongoingNotifyInfo: OngoingNotifyInfo, sourceType: Int, isEndOfBook: Boolean, trackParams: MutableMap<String, Any>?) {
        // A missing mod counts as 0, the plain reminder mode. Any other value uses the schedule
        // strings.
        status = ongoingNotifyInfo.mod ?: 0
        this.sourceType = sourceType
        // A null map keeps the previous one. A non-null map is held by reference, so
        // "notification_status" set on click is written into the caller's map.
        trackParams?.let {
            this.trackParams = trackParams
        }
        if (isEndOfBook) {
            findViewById<LinearLayout>(R.id.llOngoing)?.visibility = VISIBLE
            findViewById<ManropeSemiBoldTextView>(R.id.tvOngoing)?.text = ResUtils.getString2(R.string.joy_finish_002)
            findViewById<ConstraintLayout>(R.id.llSchedule)?.visibility = GONE
            findViewById<LinearLayout>(R.id.llStayed)?.visibility = GONE
            findViewById<LinearLayout>(R.id.llNotify)?.visibility = GONE
        } else {
            // The schedule with the update button appears only for mod 1 with at least one plan.
            // Every other case falls back to the plain reminder layout.
            if (status == 1 && !ongoingNotifyInfo.plans.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.llOngoing)?.visibility = VISIBLE
                findViewById<ManropeSemiBoldTextView>(R.id.tvOngoing)?.text = ResUtils.getString2(R.string.joy_ongoing_001)
                findViewById<ConstraintLayout>(R.id.llSchedule)?.visibility = VISIBLE
                findViewById<LinearLayout>(R.id.llStayed)?.visibility = GONE
                findViewById<LinearLayout>(R.id.llNotify)?.visibility = VISIBLE
                bindSchedule(ongoingNotifyInfo.plans)
                refreshNotifyState()
                EventReporter.reportPath("Update_Schedule_button_show", this.trackParams)
            } else {
                findViewById<LinearLayout>(R.id.llOngoing)?.visibility = GONE
                findViewById<ConstraintLayout>(R.id.llSchedule)?.visibility = GONE
                findViewById<LinearLayout>(R.id.llStayed)?.visibility = VISIBLE
                findViewById<LinearLayout>(R.id.llNotify)?.visibility = VISIBLE
                refreshNotifyState()
                EventReporter.reportPath("reminder_button_show", this.trackParams)
            }
        }
    }

    override fun onViewAttached() {
    }

    override fun onViewDetached() {
    }

    override fun onPause(pageName: String) {

    }

    override fun onResume(pageName: String) {
        if (waitingForPermission) {
            val enabled = NotificationPermissionUtils.isNotificationEnabled(wwkk.instance.context())
            if (enabled) {
                // The success source is 3 in reminder mode and 5 in schedule mode.
                val source = if (status == 0) 3 else 5
                EventReporter.reportValue("notification_success", "source", source)
                val tip = if (status == 0) ResUtils.getString2(R.string.joy_ongoing_020) else ResUtils.getString2(R.string.joy_ongoing_019)
                ToastUtils.showLongToast(context, tip)
            }
        }
        // The flag is cleared on every resume, so only the first resume after the dialog can
        // report success.
        waitingForPermission = false
    }

    private fun bindSchedule(plans: ArrayList<OngoingPlan>?) {
        if (plans.isNullOrEmpty()) return
        // Keeps the last four plans: with six plans, plans 3 to 6 are shown.
        val planList = plans.takeLast(4)//最多展示4行
        // The layout manager and adapter are attached only once; later binds only update width and
        // data.
        if (planAdapter == null) {
            planAdapter = OngoingPlanAdapter()

            findViewById<RecyclerView>(R.id.rvSchedule)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.rvSchedule)?.adapter = planAdapter
        }

        val screenWidth = ScreenUtil.getScreenWidth()
        // The row width is split evenly, e.g. a width of 1080 with 32.dp as 96 and four plans
        // gives (1080 - 96) / 4 = 246 per item. coerceAtLeast(1) prevents division by zero.
        val itemWidth = (screenWidth - 32.dp) / planList.size.coerceAtLeast(1)
        planAdapter?.setItemWidth(itemWidth)
        planAdapter?.setNewData(planList)
    }
}
