/*
 * Renders a reading-reward page from state held by ReadingActDelegate: banner, dates, rules, an
 * action button and a task list, and it claims any tasks that are available. Two display modes,
 * chosen by ReadingActDelegate.isExpansion(), switch colours, texts and analytics event names, and
 * isV4() chooses chapter-based wording over time-based wording. initViews either renders at once
 * in expansion mode or shows loading and fetches. loadCallback is the single point where a result
 * becomes either a full redraw plus claim or the error fragment. WelfareManager callbacks and the
 * error page's retry go back through that same callback.
 */
package com.daltedex.literaturemodule.welfare

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.ExpansionCardDialog
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import app.util.dimen.dp as dpToPx
import com.daltedex.literaturemodule.welfare.adapter.ReadingActAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener

import kotlinx.android.synthetic.main.activity_reading_act.*

class ReadingActActivity : BaseMvpFragmentActivity<MvpBinder>(), PageListener, WelfareViewListener {

    // Defaults to "WELFARE" and is replaced in onBundleReady by the "KEY_SOURCE" intent extra when
    // present. Only the value "READER" changes behaviour: the action button then finishes the page
    // instead of opening the home tab.
    private var source = "WELFARE"

    // Holds the running pulse animation so a new one can cancel the old one and onDestroy can stop
    // it; null when none has started.
    private var actionAnimator: AnimatorSet? = null

    // Created on first use. initData attaches it to the RecyclerView, and refreshTaskList replaces
    // its data.
    private val taskAdapter by lazy {
        ReadingActAdapter()
    }

    // One instance is reused for every failure, so onPageResumed removes the same fragment that
    // loadCallback put into errorContainer.
    private val errorFragment by lazy {
        ErrorFragment.newInstance(this)
    }

    // Shared completion for fetchReadingAct and onToggleState. Loading is dismissed in both
    // outcomes. On success the error area is hidden, the whole page is redrawn and available tasks
    // are claimed. On failure the container is shown and filled with errorFragment, whose retry
    // leads to onPageResumed.
    private val loadCallback: (success: Boolean) -> Unit = { success ->
        dismissLoading()
        if (success) {
            errorContainer.visibility = View.GONE
            refreshAll()
            initJoinPoints()
        } else {
            errorContainer.visibility = View.VISIBLE
            FragmentUtils.replaceFragment(
                supportFragmentManager,
                R.id.errorContainer, errorFragment
            )
        }
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }
    
    override fun getLayoutResId(): Int {
        return R.layout.activity_reading_act
    }

    // In expansion mode the delegate's data is used as it stands: the page renders at once and
    // registers with WelfareManager, whose updates arrive in onToggleState. Otherwise a loading
    // indicator stays up until the fetch reports through loadCallback.
    override fun initViews() {
        if (ReadingActDelegate.isExpansion()) {
            loadCallback(true)
            WelfareManager.addListener(this, this)
        } else {
            showLoading()
            ReadingActDelegate.fetchReadingAct(this, loadCallback)
        }
    }

    // Wires the title bar, the action button, the list and item taps, then sends one page-show
    // event whose name and parameters depend on the mode.
    override fun initData() {
        StatusBarUtil.setTranslucent(this, 0, null)
        smartTitleBar.initTitleBar(this)
        smartTitleBar.setScrollChange(scrollView)
        actionContainer.setOnClickListener(this)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = taskAdapter
        // Taps do nothing in expansion mode. In the normal mode, a tap on a task that is not yet
        // acquired shows how much is left for it and reports "gift_click"; taps on acquired tasks
        // are ignored.
        taskAdapter.setOnItemClickListener { _, _, position ->
            if (ReadingActDelegate.isExpansion()){
                return@setOnItemClickListener
            }
            taskAdapter.getItem(position)?.let { entity ->
                if (!entity.isAcquired) {
                    showGiftToast(entity)
                    reportAction("gift_click")
                }
            }
        }

        if (ReadingActDelegate.isExpansion()){
            EventReporter.reportPath("expansion_reading_gift_page_show", ReadingActDelegate.buildStatusParams())
        }else{
            EventReporter.reportPath("reading_gift_page_show", ReadingActDelegate.buildEntranceParams())
        }
    }

    // The animator repeats forever, so it is cancelled and dropped here. The activity is also
    // unregistered from WelfareManager, matching the addListener calls in initViews and
    // initJoinPoints.
    override fun onDestroy() {
        super.onDestroy()
        actionAnimator?.cancel()
        actionAnimator = null
        actionContainer.clearAnimation()
        WelfareManager.removeListener(this)
    }

    // A second click on the same view within 1000 ms, as judged by DoubleClickChecker, is dropped.
    // The action button chooses in this order: the expansion card dialog when expansion is
    // waiting, finish when source is "READER", otherwise the home tab at index 1. Every handled
    // click reports its action first.
    override fun onViewClick(view: View) {
        if (DoubleClickChecker.isDoubleClick(1000L, view)) {
            return
        }
        when (view.id) {
            R.id.stbBack -> {
                reportAction("back")
                finish()
            }
            R.id.actionContainer -> {
                reportAction("button")
                if (isExpansionActive()) {
                    ExpansionCardDialog
                        .show(supportFragmentManager)
                } else if (source == "READER") {
                    finish()
                } else {
                    ActivityLauncher.openHomeTabSlide(1)
                }
            }
        }
    }

    override fun onRefresh() {
        refreshAll()
    }

    // Acts only in expansion mode, where it reruns loadCallback with the reported result. A
    // success therefore redraws and claims again, and a failure shows the error page.
    override fun onToggleState(success: Boolean) {
        if (ReadingActDelegate.isExpansion()) {
            loadCallback(success)
        }
    }

    override fun onBundleReady(b: Bundle?) {
        // Reads the activity intent rather than the passed bundle; a missing extra keeps the
        // current source.
        source = intent.getStringExtra("KEY_SOURCE") ?: source
    }

    override fun onPageResumed() {
        // Retry path from the error page: the error fragment is removed, loading is shown and the
        // same fetch as in initViews runs again.
        FragmentUtils.removeFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        showLoading()
        ReadingActDelegate.fetchReadingAct(this, loadCallback)
    }

    private fun showGiftToast(entity: WelfareDetailEntity) {
        // In v4 mode the message uses getLeftUnlock with the current chapter progress. Otherwise
        // it uses getLeftTime with the current read time. Each result is filled into its own
        // format string.
        val content = if (ReadingActDelegate.isV4()) {
            val chapterProgress = ReadingActDelegate.getChapterProgress()
            val chapterCount = entity.getLeftUnlock(chapterProgress)
            String.format(ResUtils.getString(R.string.joy_welfare_081), chapterCount)
        } else {
            val currTime = ReadingActDelegate.getReadTime()
            val minute = entity.getLeftTime(currTime)
            String.format(ResUtils.getString(R.string.joy_welfare_061), minute)
        }
        ToastUtils.showToast(content)
        
    }

    // Collects the non-null task id of each available task. With no ids it returns before any
    // request. Otherwise all ids are claimed in one doReadingAct call: on success the page is
    // redrawn, a reward toast shows the returned coins and the activity registers with
    // WelfareManager; on failure nothing visible changes.
    private fun initJoinPoints() {
        val taskIds = arrayListOf<String>()
        val availableTasks = ReadingActDelegate.getAvailableTasks()
        availableTasks?.forEach { entity ->
            entity.taskId?.let {
                taskIds.add(it)
            }
        }
        if (taskIds.isEmpty()){
            return
        }

        if (ReadingActDelegate.isV4()){
            // The first available task's interval is used as it is for the v4 text, and it
            // defaults to 0 when the list is null or empty.
            val interval = availableTasks?.firstOrNull()?.extraBookInterval ?: 0
            val text = ResUtils.formatString(R.string.joy_welfare_082, interval)
            ReadingActDelegate.doReadingAct(taskIds){ success, coins ->
                if (!success){
                    return@doReadingAct
                }
                refreshAll()
                showRewardToast(this, text, coins)
                WelfareManager.addListener(this, this)
            }
        }else{
            // Integer division turns the interval into whole minutes: 1800 gives 30 and 90 gives
            // 1, so any remainder is dropped.
            val minute = (availableTasks?.firstOrNull()?.extraBookInterval ?: 0) / 60
            val text = ResUtils.formatString(R.string.joy_welfare_015, minute)
            ReadingActDelegate.doReadingAct(taskIds){ success, coins ->
                if (!success){
                    return@doReadingAct
                }
                refreshAll()
                showRewardToast(this, text, coins)
                WelfareManager.addListener(this, this)
            }
        }
    }

    // The status bar is made translucent in initData through StatusBarUtil instead.
    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    override fun setTopSpaceWithCutout(view: View?) {
    }

    private fun reportAction(action: String) {
        // Adds the action name to the mode's base parameters and sends them as that mode's
        // page-click event.
        if (ReadingActDelegate.isExpansion()){
            val extra = ReadingActDelegate.buildStatusParams().apply {
                put("action", action)
            }
            EventReporter.reportPath("expansion_reading_gift_page_click", extra)
        }else{
            val extra = ReadingActDelegate.buildEntranceParams().apply {
                put("action", action)
            }
            EventReporter.reportPath("reading_gift_page_click", extra)
        }
        
    }

    // Reward toast helpers that need no activity instance; initJoinPoints also uses
    // showRewardToast.
    companion object {

        /** The v2 page's claim: the reward toast for tasks of the given minutes. */
        fun start(context: Context, minutes: Int, reward: Int) {
            // Opens no activity. It only formats the minutes into the same text as the non-v4
            // claim and shows the reward toast.
            showRewardToast(context, ResUtils.formatString(R.string.joy_welfare_015, minutes), reward)
        }

        fun showRewardToast(context: Context, text: String, reward: Int, source: String = "Reading") {
            // Inflates a custom layout, fills in the message and the formatted reward, and shows
            // it centred for the long duration; a missing text view is skipped. A coins-success
            // event follows. Expansion mode adds coins and the given source, while the normal mode
            // adds coins and gift 1, so source is not used there.
            val view =
                LayoutInflater.from(context).inflate(R.layout.toast_reading_act_reward, null)
            view.findViewById<TextView>(R.id.tvTxt)?.let {
                it.text = text
            }
            view.findViewById<TextView>(R.id.tvReward)?.let {
                it.text = ResUtils.formatString(R.string.joy_welfare_016, reward)
            }
            val toast = Toast(context)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.view = view
            toast.duration = Toast.LENGTH_LONG
            toast.show()

            if (ReadingActDelegate.isExpansion()) {
                EventReporter.reportPath("expansion_reading_gift_coins_success", ReadingActDelegate.buildStatusParams().apply {
                    put("coins", reward)
                    put("source", source)
                })
            }else {
                EventReporter.reportPath("reading_gift_coins_success", ReadingActDelegate.buildEntranceParams().apply {
                    put("coins", reward)
                    put("gift", 1)
                })
            }
        }
    }

    private fun refreshAll() {
        // Runs in a fixed order: theme, banner, action texts with animation, then the task list.
        // Each step reads the delegate's current state, so the calls from loadCallback, onRefresh
        // and a successful claim each redraw the whole page.
        applyTheme()
        refreshBanner()
        refreshActionSubTitle()
        refreshTaskList()
    }

    private fun applyTheme() {
        // Both branches set the same set of attributes, so switching modes between refreshes
        // leaves no stale styling.
        val isExpansion = ReadingActDelegate.isExpansion()
        if (isExpansion) {
            scrollView.setBackgroundColor(Color.parseColor("#6B00E7"))
            banner.setImageResource(R.drawable.expansion_reading_act_banner)

            tvBannerSubTitle.layoutParams.let {
                (it as? ViewGroup.MarginLayoutParams)?.bottomMargin = 12.dpToPx
            }
            // Expansion uses a fixed 13 dp, while the normal mode takes a dimension resource that
            // is already in pixels, hence the different unit constants.
            tvBannerSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)

            actionMask.setBackgroundResource(R.drawable.shape_expansion_reading_act_action_mask)
            actionBackground.setBackgroundResource(R.drawable.shape_expansion_reading_act_action)
            actionContainer.setBackgroundResource(R.drawable.expansion_reading_act_action)
        } else {
            scrollView.setBackgroundColor(Color.parseColor("#EA5700"))
            banner.setImageResource(R.drawable.reading_act_banner)

            tvBannerSubTitle.layoutParams.let {
                (it as? ViewGroup.MarginLayoutParams)?.bottomMargin = 8.dpToPx
            }
            tvBannerSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResUtils.getDimension(R.dimen.joy_welfare_004))

            actionMask.setBackgroundResource(R.drawable.shape_reading_act_action_mask)
            actionBackground.setBackgroundResource(R.drawable.shape_reading_act_action)
            actionContainer.setBackgroundResource(R.drawable.reading_act_action)
        }
    }

    private fun refreshBanner() {
        // Returns without touching any view when there is no data, so the earlier texts remain.
        // Otherwise it updates the reward text, the date subtitle and the rules, in that order.
        val readingAct = ReadingActDelegate.getReadingAct() ?: return

        // 更新奖励文案
        if (ReadingActDelegate.isExpansion()){
            tvBannerReward.visibility = View.GONE
            
            tvExpansionReward.visibility = View.VISIBLE
            // The coin count is found in the formatted sentence by text search and enlarged to 28
            // dp. For example, with totalCoins 500, the first "500" in the sentence is styled,
            // even if another part of the text also contains 500.
            val rewardTxt = "${readingAct.totalCoins}"

            val start: String
            // Status 101 picks one sentence here. The same comparison also picks the subtitle and
            // the expansion rule texts below.
            if (readingAct.status == 101) {
                start = String.format(ResUtils.getString(R.string.joy_expansion_015), readingAct.totalCoins)
            }else{
                start = String.format(ResUtils.getString(R.string.joy_expansion_016), readingAct.totalCoins)
            }
            val index = start.indexOf(rewardTxt)
            tvExpansionReward.text =
                SpannableStringBuilder().apply {
                    append(start)
                    setSpan(AbsoluteSizeSpan(28, true), index, index + rewardTxt.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }.let {
                    SpannedString(it)
                }
        }else{
            tvExpansionReward.visibility = View.GONE
            tvBannerReward.visibility = View.VISIBLE
            tvBannerReward.text = "${readingAct.totalCoins}"
        }

        // 更新时间文案
        val startTime = DateTimeUtils.formatShortDate(readingAct.startTimestamp)
        val endTime = DateTimeUtils.formatShortDate(readingAct.endTimestamp)
        // The start and end dates are joined with a hyphen, and this combined text is placed into
        // the subtitle format string.
        val date = "$startTime-$endTime"
        val rewardTaskName = String.format(ResUtils.getString(R.string.joy_welfare_065), readingAct.dayCoins)
        val start: String
        if (readingAct.status == 101){
            if (ReadingActDelegate.isV4()) {
                start = String.format(ResUtils.getString(R.string.joy_welfare_077), date, rewardTaskName)
            } else {
                start = String.format(ResUtils.getString(R.string.joy_welfare_064), date, rewardTaskName)
            }
        }else{
            start = String.format(ResUtils.getString(R.string.joy_expansion_017), date, rewardTaskName)
        }
        // Only the first occurrence of the reward text is coloured yellow.
        val index = start.indexOf(rewardTaskName)
        tvBannerSubTitle.text =
            SpannableStringBuilder().apply {
                append(start)
                setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")), index, index + rewardTaskName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                // TypefaceSpan with a Typeface argument needs API 28, so older devices get only
                // the colour span. The date span covers the first date.length + 1 characters, so
                // it matches the date only when the format string begins with it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // 让活动开始-结束时间变粗体
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")), 0, date.length + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    // 让奖励任务期间变粗体
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")), index, index + rewardTaskName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }.let {
                SpannedString(it)
            }

        // 更新规则文案
        if (ReadingActDelegate.isExpansion()) {

            // Status 101 picks rules built from dates and coin amounts. Rules three and five are
            // set the same way in both cases, and rule five is always shown in expansion mode.
            if (readingAct.status == 101) {
                ruleOne.text = String.format(
                    ResUtils.getString(R.string.joy_expansion_023),
                    startTime,
                    endTime
                )
                ruleTwo.text = String.format(
                    ResUtils.getString(R.string.joy_expansion_024),
                    readingAct.totalCoins,
                    readingAct.dayCoins
                )
                ruleFour.text = ResUtils.getString(R.string.joy_expansion_025)
            }
            else {
                ruleOne.text = ResUtils.getString(R.string.joy_expansion_018)
                ruleTwo.text = String.format(
                    ResUtils.getString(R.string.joy_expansion_019),
                    readingAct.totalCoins,
                    readingAct.dayCoins
                )
                ruleFour.text = ResUtils.getString(R.string.joy_expansion_021)
            }
            ruleThree.text = ResUtils.getString(R.string.joy_expansion_020)
            ruleFive.text = ResUtils.getString(R.string.joy_expansion_022)
            ruleFive.visibility = View.VISIBLE
        } else {
            // Rule five is shown with its own text in v4 mode. In the time-based mode it is hidden
            // and its text is left unchanged.
            if (ReadingActDelegate.isV4()) {
                ruleOne.text = String.format(
                    ResUtils.getString(R.string.joy_welfare_072),
                    startTime,
                    endTime
                )
                ruleTwo.text = String.format(
                    ResUtils.getString(R.string.joy_welfare_068),
                    readingAct.totalCoins,
                    readingAct.dayCoins
                )
                ruleThree.text = ResUtils.getString(R.string.joy_welfare_073)
                ruleFour.text = ResUtils.getString(R.string.joy_welfare_074)
                ruleFive.text = ResUtils.getString(R.string.joy_welfare_075)
                ruleFive.visibility = View.VISIBLE
            }else {
                ruleOne.text = String.format(
                    ResUtils.getString(R.string.joy_welfare_067),
                    startTime,
                    endTime
                )
                ruleTwo.text = String.format(
                    ResUtils.getString(R.string.joy_welfare_068),
                    readingAct.totalCoins,
                    readingAct.dayCoins
                )
                ruleThree.text = ResUtils.getString(R.string.joy_welfare_069)
                ruleFour.text = ResUtils.getString(R.string.joy_welfare_070)
                ruleFive.visibility = View.GONE
            }
        }
    }

    private fun refreshActionSubTitle() {
        // The pulse restarts before any early return, so it runs in every path. When expansion is
        // waiting, only the title is set. Otherwise the title depends on whether any read time has
        // been recorded, and the subtitle is hidden when there is no current task.
        startActionAnimation()

        if (isExpansionActive()) {
            tvActionTitle.setText(R.string.joy_expansion_026)
            tvActionSubTitle.visibility = View.GONE
            return
        }

        val readTime = ReadingActDelegate.getReadTime()
        val chapterProgress = ReadingActDelegate.getChapterProgress()
        
        if (readTime > 0) {
            tvActionTitle.setText(R.string.joy_welfare_004)
        } else {
            tvActionTitle.setText(R.string.joy_welfare_063)
        }

        val targetTask = ReadingActDelegate.getCurrentTask()
        if (targetTask == null) {
            tvActionSubTitle.visibility = View.GONE
            return
        }

        // 更新阅读进度文案
        val timeStr = if (ReadingActDelegate.isV4()){
            targetTask.getLeftUnlock(chapterProgress)
        }else{
            targetTask.getLeftTime(readTime)
        }
        var subTitle: String
        if (readTime > 0) {
            subTitle = if (ReadingActDelegate.isV4()) {
                String.format(ResUtils.getString(R.string.joy_welfare_081), timeStr)
            } else {
                String.format(ResUtils.getString(R.string.joy_welfare_061), timeStr)
            }
            
        } else {
            subTitle = if (ReadingActDelegate.isV4()) {
                String.format(ResUtils.getString(R.string.joy_welfare_080), timeStr)
            } else {
                String.format(ResUtils.getString(R.string.joy_welfare_060), timeStr)
            }
        }
        // Only the first occurrence of timeStr is bolded, and only on API 28 and above.
        val index = subTitle.indexOf(timeStr)
        val spannableStringBuilder =
            SpannableStringBuilder().apply {
                append(subTitle)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        index, timeStr.length + index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        tvActionSubTitle.text = SpannedString(spannableStringBuilder)
        tvActionSubTitle.visibility = View.VISIBLE
    }

    private fun startActionAnimation() {
        // Each axis scales 0.95 to 1.05 and back to 0.95, repeats forever, and runs in step with
        // the other axis in one set with a 1500 ms duration. The previous set is cancelled first
        // so that repeated refreshes do not stack animations on the same view.
        val x = ObjectAnimator.ofFloat(actionContainer, "scaleX", 0.95F, 1.05F, 0.95F)
        x.repeatCount = ValueAnimator.INFINITE
        val y = ObjectAnimator.ofFloat(actionContainer, "scaleY", 0.95F, 1.05F, 0.95F)
        y.repeatCount = ValueAnimator.INFINITE
        actionAnimator?.cancel()
        actionAnimator = AnimatorSet().apply {
            play(x).with(y)
            duration = 1500
            start()
        }
    }

    private fun refreshTaskList() {
        // A null task list leaves the adapter's current data in place.
        ReadingActDelegate.getTasks()?.let {
            taskAdapter.setNewData(it)
        }
    }

    private fun isExpansionActive(): Boolean {
        // True only when expansion mode and the waiting state both hold. This decides the dialog
        // target of the action button and the short title.
        return ReadingActDelegate.isExpansion() && ReadingActDelegate.isWaiting()
    }
}
