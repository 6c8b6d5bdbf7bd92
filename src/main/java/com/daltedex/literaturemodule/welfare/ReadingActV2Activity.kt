/*
 * Activity for a reading-reward event page. It loads event data through ReadingActDelegate, then
 * fills four sections: a banner with rules, a daily reading gift, a surprise gift (scene "this")
 * and a participation gift (scene "last"). After a successful load it subscribes to WelfareManager
 * and claims any finished tasks; a failed load shows an ErrorFragment whose retry reloads.
 * Scrolling fades in the title bar and swaps its style. Clicks go to onViewClick, which claims
 * gifts or navigates away.
 */
package com.daltedex.literaturemodule.welfare

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import base.common.util.dimen.dpToPx as dp2px
import com.daltedex.library.analytics.event.EventTracker
import com.daltedex.library.base.contract.MvpBinder as IPresenter
import com.daltedex.library.mvp.presenter.ModelBoundPresenter as BasePresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ScreenUtil as DisplayUtils
import com.daltedex.library.utils.TypefaceCache as FontUtils
import com.daltedex.library.utils.StatusBarUtils
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.utils.ClickUtils
import com.daltedex.literaturemodule.utils.CountdownFormatter
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.adapter.ReadingActV2ReadAdapter
import com.daltedex.literaturemodule.welfare.adapter.ReadingActV2SurpriseAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingActGiftEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.listener.ReadingActListener

import kotlinx.android.synthetic.main.activity_reading_act_v2.*

class ReadingActV2Activity : BaseMvpFragmentActivity<IPresenter>(),
    NestedScrollView.OnScrollChangeListener, PageRetryListener, ReadingActListener {

    override fun getPresenterClass(): Class<BasePresenter> {
        return BasePresenter::class.java
    }

    // Defaults to "WELFARE". onBundleReady replaces it with the "KEY_SOURCE" extra when present,
    // and the value "READER" makes the read button finish instead of opening a main tab.
    private var source = "WELFARE"
    // Tracks the current title style so updateTitleAlpha calls setTitleStyle only when the scroll
    // crosses the threshold, not on every scroll event.
    private var titleLight = true
    // Starts at 48dp. initViews then replaces it with 48dp plus the status bar height, and
    // updateTitleAlpha uses half of it as the fade distance.
    private var titleBarHeight = 48.dp2px().toFloat()

    override fun getLayoutId(): Int {
        return R.layout.activity_reading_act_v2
    }

    // Also called by onRetry, so each reload shows the loading state again before the delegate
    // reports back through loadCallback.
    override fun initData() {
        showLoading()
        ReadingActDelegate.load(this, loadCallback)
    }

    override fun initViews() {
        StatusBarUtils.setStatusBarColor(this, 0, null)
        // The banner guideline sits at 136dp on compact layouts and 140dp otherwise.
        val guideMargin = (if (DisplayUtils.isCompactLayout()) 136 else 140).dp2px()
        guideBanner.setGuidelineBegin(guideMargin)
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(this)
        // shouldApplyStatusBar returns false, so the title bar pads itself below the status bar.
        // Its height grows by the same amount: a 72px status bar with 48dp = 144px gives 216px.
        titleBar.setPadding(0, statusBarHeight, 0, 0)
        val titleBarParams = titleBar.layoutParams
        titleBarParams.height = 48.dp2px() + statusBarHeight
        titleBarHeight = titleBarParams.height.toFloat()
        titleBar.layoutParams = titleBarParams
        // mutate() gives this view its own drawable state, so the alpha change does not leak to
        // other users of the same resource. The bar starts fully transparent over the banner.
        titleBar.background.mutate().alpha = 0
        setTitleStyle(true)
        // The activity itself is the click listener. The ids it reacts to are listed in
        // onViewClick.
        ivBack.setOnClickListener(this)
        scrollView.setOnScrollChangeListener(this)
        readRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        readRecycler.adapter = readAdapter
        surpriseRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        surpriseRecycler.adapter = surpriseAdapter
        EventTracker.record("reading_gift_page_show", ReadingActDelegate.getPageParams())
    }

    // Returning false leaves status bar spacing to the manual padding in initViews.
    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    // Lazy, so the same fragment instance that loadCallback adds is the one onRetry removes.
    private val errorFragment by lazy {
        ErrorFragment.newInstance(PageListener { onRetry() })
    }

    // On success it registers for welfare updates, hides the error container, binds every section
    // and then claims finished tasks. On failure it shows the error container with the retry
    // fragment.
    private val loadCallback = { success: Boolean ->
        dismissLoading()
        if (success) {
            WelfareManager.addListener(this, this)
            errorContainer.visibility = View.GONE
            refreshViews()
            checkAndClaimedTasks()
        } else {
            errorContainer.visibility = View.VISIBLE
            FragmentUtils.addFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        }
    }

    // Left empty, because the title bar padding set in initViews already covers the top inset.
    override fun setTopSpaceWithCutout(topSpaceView: View?) {
        // ignore
    }

    // These explicit super<ReadingActListener> calls pick the listener's default implementation.
    // Kotlin requires naming the supertype when more than one supertype supplies the member.
    override fun onStatusChanged(isLogin: Boolean) {
        super<ReadingActListener>.onStatusChanged(isLogin)
    }

    // Rebinds all sections whenever the delegate reports a change in the event data.
    override fun onReadingActChanged() {
        refreshViews()
    }

    override fun onWelfareChanged() {
        super<ReadingActListener>.onWelfareChanged()
    }

    // Each bind method returns early if its data is missing, so one absent section does not block
    // the others.
    private fun refreshViews() {
        bindBanner()
        bindReadGift()
        bindSurpriseGift()
        bindParticipationGift()
    }

    /**
     * Check tasks if there is any task that have been completed, then show the task completed
     */
    private fun checkAndClaimedTasks() {
        // Collects the ids of claimable tasks, skipping tasks whose taskId is null. If no ids
        // remain, nothing is claimed.
        val ids = mutableListOf<String>()
        val tasks = ReadingActDelegate.getClaimableTasks()
        tasks?.forEach {
            it.taskId?.let { t -> ids.add(t) }
        }
        if (ids.isEmpty()) return
        val first = tasks?.firstOrNull()
        // Takes the first task's extraBookInterval, or 0 when there is none, and divides it by 60
        // with integer division: 1800 becomes 30 and 90 becomes 1.
        val index = first?.extraBookInterval ?: 0
        val timeSec = index / 60
        // Only a successful claim refreshes the page and opens ReadingActActivity with that value
        // and the granted amount. A failed claim changes nothing.
        ReadingActDelegate.claimTasks(ids) { success, amount ->
            if (success) {
                refreshViews()
                ReadingActActivity.start(this, timeSec, amount)
            }
        }
    }

    /**
     * The banner top, show total amount of reward and a period of time this activity.
     */
    private fun bindBanner() {
        val detail = ReadingActDelegate.getReadingAct() ?: return
        val startTime = CountdownFormatter.formatDate(detail.startTimestamp)
        val endTime = CountdownFormatter.formatDate(detail.endTimestamp)
        tvBannerDate.text = "- $startTime - $endTime -"
        tvBannerReward.text = detail.totalCoins.toString()
        ruleOne.text = StringResources.getString(
            R.string.joy_welfare_082,
            startTime,
            endTime,
            detail.totalCoins
        )
        // The weekly figure is dayCoins * 7, so 10 coins a day shows 70.
        ruleTwo.text = StringResources.getString(
            R.string.joy_welfare_083,
            detail.dayCoins * 7, detail.dayCoins
        )
        val surpriseGift = detail.readingActV2?.surpriseGift
        // When the surprise gift is absent, the rule text falls back to a reward of 0 and 5 limit
        // days.
        ruleThree.text = StringResources.getString(
            R.string.joy_welfare_084,
            surpriseGift?.rewardNum ?: 0,
            surpriseGift?.limitDays ?: 5
        )
        val participationGift = detail.readingActV2?.participationGift
        ruleFour.text = StringResources.getString(
            R.string.joy_welfare_085,
            participationGift?.rewardNum ?: 0
        )
    }

    /**
     * [ReadingActV2ReadAdapter]
     */
    private val readAdapter by lazy {
        ReadingActV2ReadAdapter()
    }

    /**
     * Binding every day coins task
     */
    private fun bindReadGift() {
        val gift = ReadingActDelegate.getReadingAct() ?: return
        val weekCoins = gift.dayCoins * 7
        tvReadReward.text = "+$weekCoins"
        tvReadPerReward.text = StringResources.getString(
            R.string.joy_welfare_074,
            gift.dayCoins
        )
        val currReadingTime = ReadTimeTracker.getTodayReadTime()
        // The action label depends only on whether any reading time has been recorded today.
        val actionRes = if (currReadingTime > 0) {
            R.string.joy_welfare_004
        } else {
            R.string.joy_welfare_063
        }
        tvReadAction.setText(actionRes)
        tvReadAction.setOnClickListener(this)
        val currentDetailEntity = ReadingActDelegate.getCurrentTask()
        // The subtitle is hidden when there is no current task. Otherwise the remaining time is
        // shown, with that value set in the semi-bold font.
        if (currentDetailEntity == null) {
            tvReadSubTitle.visibility = View.GONE
        } else {
            val leftTime = currentDetailEntity.getLeftTime(currReadingTime)
            val res = if (currReadingTime > 0) {
                R.string.joy_welfare_061
            } else {
                R.string.joy_welfare_060
            }
            val content = StringResources.getString(res, leftTime)
            tvReadSubTitle.text = highlightText(content, leftTime)
            tvReadSubTitle.visibility = View.VISIBLE
        }
        val list = ReadingActDelegate.getReadTasks()
        readAdapter.setNewData(list)
    }

    /**
     * [ReadingActV2SurpriseAdapter]
     */
    private val surpriseAdapter by lazy {
        ReadingActV2SurpriseAdapter()
    }

    /**
     * Binding surprise task
     */
    private fun bindSurpriseGift() {
        // Scene "this" is the surprise gift and "last" is the participation gift, matching the
        // scenes claimGift passes from the two action buttons.
        val gift = ReadingActDelegate.getGift("this") ?: return
        tvSurpriseReward.text = "+${gift.rewardNum}"
        updateActionButton(gift.status, tvSurpriseAction)
        // Statuses above 100 hide the countdown. Otherwise the days left are limitDays -
        // finishedDays, floored at 0: limit 5 with 3 finished shows 2, and 7 finished shows 0.
        if (gift.status > 100) {
            tvSurpriseSubTitle.visibility = View.GONE
        } else {
            val leftDays = (gift.limitDays - gift.finishedDays).coerceAtLeast(0)
            val content = StringResources.getString(R.string.joy_welfare_078, leftDays)
            tvSurpriseSubTitle.text = highlightText(content, leftDays.toString())
            tvSurpriseSubTitle.visibility = View.VISIBLE
        }
        val list = ReadingActDelegate.getSurpriseList()
        surpriseAdapter.setNewData(list)
        // The surprise section reports through trackGiftShow, which also sends finishedDays. The
        // participation section uses trackGiftEvent, which does not.
        trackGiftShow("reading_gift_surprise_show", gift)
    }


    private fun bindParticipationGift() {
        val gift = ReadingActDelegate.getGift("last") ?: return
        tvPartReward.text = "+${gift.rewardNum}"
        updateActionButton(gift.status, tvPartAction)
        trackGiftEvent("reading_gift_participate_show", gift)
    }

    // With light set to true, the title bar shows the white back icon, hides the title text and
    // calls setDarkMode. With false it shows the dark icon and the title and calls setLightMode.
    private fun setTitleStyle(light: Boolean) {
        if (light) {
            StatusBarUtils.setDarkMode(this)
            ivBack.setImageResource(R.drawable.ic_novel_back_white)
            tvTitle.visibility = View.GONE
        } else {
            StatusBarUtils.setLightMode(this)
            ivBack.setImageResource(R.drawable.ic_novel_back)
            tvTitle.visibility = View.VISIBLE
        }
        titleLight = light
    }

    private fun updateTitleAlpha(moveY: Int) {
        // The bar is fully opaque after scrolling half its height. With a 216px bar, a scrollY of
        // 54 gives 0.5 and alpha 127; 108 or more gives 255. Negative scroll is clamped to 0.
        val maxDistance = titleBarHeight / 2
        val multiple = (moveY / maxDistance).toFloat()
            .coerceAtLeast(0f).coerceAtMost(1f)
        val toInt = (255 * multiple).toInt()
        //修改颜色
        titleBar.background.mutate().alpha = toInt
        // The style flips at 0.8, which is a scrollY of about 87px for that bar.
        if (multiple < 0.8f) {
            //变浅色
            if (!titleLight) {
                setTitleStyle(true)
            }
        } else {
            //变深色
            if (titleLight) {
                setTitleStyle(false)
            }
        }
    }

    // Status 101 means claimable: full opacity and clickable. Status 102 means claimed: grey text
    // and no listener. Any other status shows a half-transparent button with no listener, and the
    // participation button uses its own label in that state.
    private fun updateActionButton(status: Int, textView: TextView) {
        when (status) {
            101 -> {
                textView.setText(R.string.joy_coin_029)
                textView.setTextColor(Color.WHITE)
                textView.setBackgroundResource(R.drawable.shape_reading_act_v2_module_action)
                textView.alpha = 1.0f
                textView.setOnClickListener(this)
            }
            102 -> {
                textView.setText(R.string.joy_welfare_077)
                textView.setTextColor(Color.parseColor("#A7A7A7"))
                textView.setBackgroundResource(R.drawable.shape_reading_act_v2_module_action_complete)
                textView.alpha = 1.0f
                textView.setOnClickListener(null)
            }
            else -> {
                val resId = if (textView == tvPartAction) {
                    R.string.joy_welfare_081
                } else {
                    R.string.joy_coin_029
                }
                textView.setText(resId)
                textView.setTextColor(Color.WHITE)
                textView.setBackgroundResource(R.drawable.shape_reading_act_v2_module_action)
                textView.alpha = 0.5f
                textView.setOnClickListener(null)
            }
        }
    }

    // Only the vertical offset drives the title fade.
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        updateTitleAlpha(scrollY)
    }

    override fun onBundleReady(savedInstanceState: Bundle?) {
        val src = intent.getStringExtra("KEY_SOURCE")
        if (src != null) {
            this.source = src
        }
    }

    override fun onViewClick(view: View) {
        // Clicks that ClickUtils treats as too fast within 1000ms for this view are dropped, which
        // keeps a double tap from claiming twice.
        if (ClickUtils.isFastClick(1000L, view)) return
        when(view.id) {
            R.id.ivBack -> {
                trackPageClick("back")
                finish()
            }
            R.id.tvReadAction -> {
                trackPageClick("button")
                // When the page was opened from the reader, finishing returns there. Otherwise the
                // app opens main tab 1.
                if (source == "READER") {
                    // back to reader
                    finish()
                } else {
                    BookNavigator.openMainTab(1)
                }
            }
            R.id.tvSurpriseAction -> {
                claimGift("this")
            }
            R.id.tvPartAction -> {
                claimGift("last")
            }
        }
    }

    // The error fragment is removed before reloading, so the same instance can be added again if
    // the reload also fails.
    override fun onRetry() {
        FragmentUtils.removeFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        initData()
    }

    override fun onLoadStart() {
        super<ReadingActListener>.onLoadStart()
    }

    override fun onLoadFinish() {
        super<ReadingActListener>.onLoadFinish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the addListener in loadCallback. It still runs when the load failed and
        // no listener was added.
        WelfareManager.removeListener(this)
    }

    private fun claimGift(scene: String) {
        val gift = ReadingActDelegate.getGift(scene)
        // Only status 101 is claimable. This guard also covers a button that still has a listener
        // from an earlier bind.
        if (gift == null || gift.status != 101) return
        if (scene == "this") {
            trackGiftShow("reading_gift_surprise_click", gift)
        } else {
            trackGiftEvent("reading_gift_participate_click", gift)
        }
        ReadingActDelegate.claimGiftReward(scene) { success, amount ->
            if (success) {
                refreshViews()
                ToastUtils.showCoinRewardToast(this, amount)
                val params = ReadingActDelegate.getPageParams()
                params["coins"] = amount
                // The gift value is 2 for the surprise gift and 3 for the participation gift.
                params["gift"] = if (scene == "this") 2 else 3
                EventTracker.record("reading_gift_coins_success", params)
            }
        }
    }

    /**
     * Sets the first occurrence of [key] in [content] in the semi-bold font (API 28+).
     */
    private fun highlightText(content: String, key: String): SpannedString {
        // Only the first occurrence of key is styled. If key is absent or the device is below API
        // 28, the text is returned without a span.
        val index = content.indexOf(key)
        val sb = SpannableStringBuilder()
        sb.append(content)
        // The TypefaceSpan constructor that takes a Typeface exists only from API 28 (P), which is
        // why the version is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && index >= 0) {
            sb.setSpan(
                TypefaceSpan(FontUtils.getTypeface("fonts/Manrope_SemiBold.ttf")),
                index,
                index + key.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Returns an immutable copy of the built text.
        return SpannedString(sb)
    }

    private fun trackPageClick(action: String) {
        val params = ReadingActDelegate.getPageParams()
        params["action"] = action
        EventTracker.record("reading_gift_page_click", params)
    }

    private fun trackGiftShow(event: String, gift: WelfareReadingActGiftEntity) {
        val params = ReadingActDelegate.getGiftParams()
        params["coin"] = gift.rewardNum
        params["day2"] = gift.finishedDays
        // Sends the status shifted down by 100, so 101 becomes 1 and 102 becomes 2.
        params["status"] = gift.status - 100
        EventTracker.record(event, params)
    }

    // Same as trackGiftShow, but it leaves out the "day2" finished-days field.
    private fun trackGiftEvent(event: String, gift: WelfareReadingActGiftEntity) {
        val params = ReadingActDelegate.getGiftParams()
        params["coin"] = gift.rewardNum
        params["status"] = gift.status - 100
        EventTracker.record(event, params)
    }
}
