/*
 * Shows a reward-task screen built from the entity cached by HeyBeautyDelegate, and re-reads that
 * entity whenever it is refreshed. initViews builds the task list from the entity. If the entity
 * reports unclaimed rewards, initViews claims them, shows a toast, reports the result and starts a
 * refetch. Every fetch ends in loadCallback, which either runs initViews again or shows an
 * ErrorFragment; a retry from that fragment arrives through onPageResumed. The jumpedToGame and
 * needReload flags link a launch click to the next onPause/onResume pair, so the data is fetched
 * again when the user returns from the launched package.
 */
package com.daltedex.literaturemodule.welfare

import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.welfare.adapter.HeyBeautyAdapter
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import kotlinx.android.synthetic.main.activity_hey_beauty.*

class HeyBeautyActivity : BaseMvpFragmentActivity<MvpBinder>(), PageListener {
    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun setTopSpaceWithCutout(cutoutView: View?) {}

    override fun shouldApplyStatusBar(): Boolean = false

    // Lazy so one adapter exists for the activity's lifetime; initData attaches it and
    // populateTaskList later feeds the same instance through initJoinPoints.
    private val adapterLazy = lazy { HeyBeautyAdapter(this) }
    // A single ErrorFragment instance lets onPageResumed remove exactly the fragment that
    // loadCallback inserted.
    private val errorFragmentLazy = lazy { ErrorFragment.FACTORY.newInstance(this) }

    // Set by any of the three launch clicks and consumed in onPause; it is cleared on every pause.
    private var jumpedToGame = false
    // Raised only in onPause after a launch click, and cleared on every resume whether or not it
    // triggered a reload.
    private var needReload = false

    override fun getLayoutResId(): Int = R.layout.activity_hey_beauty

    override fun initViews() {
        // Without a cached entity the activity finishes and nothing below runs, including the
        // reward claim.
        val entity = HeyBeautyDelegate.getHeyBeautyEntity() ?: run { finish(); return }
        errorContainer.visibility = View.GONE
        populateTaskList()

        // The claim runs only while unReceivedReward is positive; a successful claim refetches,
        // and loadCallback re-enters initViews, so a new claim follows as long as the refreshed
        // entity still reports a positive value.
        if (entity.unReceivedReward > 0) {
            HeyBeautyDelegate.doHeyBeauty("hb") { success, coins, cardAmount, type ->
                if (success) {
                    // A positive cardAmount selects the toast that also shows card days; otherwise
                    // only the coin toast is shown.
                    if (cardAmount > 0) {
                        displayCardRewardToast(coins, cardAmount, type)
                    } else {
                        displaySimpleRewardToast(coins, type)
                    }
                    val freshEntity = HeyBeautyDelegate.getHeyBeautyEntity()
                    // Reads the entity again after the claim, so "style" reflects the refreshed
                    // state: 1 when totalCardDur is positive, 0 when it is zero or the entity is
                    // missing.
                    val totalCardDur = freshEntity?.dailyTask?.totalCardDur ?: 0L
                    EventReporter.reportPath("rewards_game_hb_success_toast", mapOf(
                        "type" to type,
                        "reward" to HeyBeautyDelegate.toCardDays(cardAmount),
                        "style" to if (totalCardDur > 0) 1 else 0))
                    showLoading()
                    HeyBeautyDelegate.fetchHeyBeauty("hb", this, loadCallback)
                }
            }
        }
    }

    override fun initData() {
        StatusBarUtil.setColor(this, 0, null)
        val isEnLangNotSameAsDefault = LanguageManager.isEnglishOrSpanish()
        guideBanner.setGuidelineBegin(DimenUtils.dpToPx(if (isEnLangNotSameAsDefault) 154f else 148.5f))
        smartTitleBar.initTitleBar(this)
        smartTitleBar.setScrollChange(scrollView)
        taskRecycler.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(this)
        taskRecycler.layoutManager = linearLayoutManager
        taskRecycler.adapter = initJoinPoints()
        EventReporter.recordUsage("rewards_game_hb_page_show")
    }

    // Example: tapping playAction sets jumpedToGame, the launched package takes focus, this pause
    // turns it into needReload, and the next onResume refetches. An ordinary pause without a
    // launch click leaves needReload untouched.
    override fun onPause() {
        super.onPause()
        if (jumpedToGame) {
            needReload = true
        }
        jumpedToGame = false
    }

    override fun onResume() {
        super.onResume()
        if (needReload) {
            // Called before showLoading and the fetch, so it precedes the reload that follows a
            // return from the launched package.
            HeyBeautyDelegate.resetInstallChecks()
            showLoading()
            HeyBeautyDelegate.fetchHeyBeauty("hb", this, loadCallback)
        }
        needReload = false
    }

    override fun onViewClick(view: View) {
        // Clicks that DoubleClickChecker flags for this view return here, so a quick second tap
        // neither reports nor launches twice.
        if (DoubleClickChecker.isDoubleClick(1000, view)) return
        when (view.id) {
            R.id.stbBack -> finish()
            R.id.installAction -> {
                jumpedToGame = true
                EventReporter.recordUsage("rewards_game_hb_task2_click")
                WelfareManager.launchPackage(this@HeyBeautyActivity, "com.hey.beauty.puzzle.game")
            }
            R.id.playAction -> {
                jumpedToGame = true
                // "status" falls back to 0 when no entity is cached, and "reward" is
                // playRewardCard converted by toCardDays.
                val statePlay = HeyBeautyDelegate.getHeyBeautyEntity()?.playPassDays ?: 0
                val puzzleInstalled = HeyBeautyDelegate.isPuzzleGameInstalled()
                val playAwardDays = HeyBeautyDelegate.toCardDays(HeyBeautyDelegate.getHeyBeautyEntity()?.playRewardCard)
                EventReporter.reportPath("rewards_game_hb_task3_click", mapOf(
                    "status" to statePlay,
                    "kind" to if (puzzleInstalled) 1 else 0,
                    "reward" to playAwardDays
                ))
                WelfareManager.launchPackage(this@HeyBeautyActivity, "com.hey.beauty.puzzle.game")
            }
            R.id.dailyTip -> showRulesDialog()
            R.id.dailyAction -> {
                jumpedToGame = true
                // Every "style" and "reward" value is collapsed to 1 or 0: style from a positive
                // daily totalCardDur, reward from a positive card count for today's daily entry.
                val taskCompletedCount = HeyBeautyDelegate.countRewardedDailyTasks()
                val puzzleInstalled = HeyBeautyDelegate.isPuzzleGameInstalled()
                val cardForDaily = HeyBeautyDelegate.getHeyBeautyEntity()?.dailyTask?.totalCardDur ?: 0L
                val todayDayCards = HeyBeautyDelegate.getHeyBeautyEntity()?.getTodayDailyEntity()?.cards ?: 0L
                EventReporter.reportPath("rewards_game_hb_task4_click", mapOf(
                    "status" to taskCompletedCount,
                    "kind" to if (puzzleInstalled) 1 else 0,
                    "style" to if (cardForDaily > 0) 1 else 0,
                    "reward" to if (todayDayCards > 0) 1 else 0
                ))
                WelfareManager.launchPackage(this@HeyBeautyActivity, "com.hey.beauty.puzzle.game")
            }
            else -> Unit
        }
    }

    override fun onPageResumed() {
        // The error fragment is removed before refetching, and loadCallback decides again whether
        // it comes back.
        FragmentUtils.removeFragment(supportFragmentManager, R.id.errorContainer, getErrorFragment())
        showLoading()
        HeyBeautyDelegate.fetchHeyBeauty("hb", this, loadCallback)
    }

    // Shared by all three fetch sites. On success it reruns initViews, which rebuilds the list,
    // hides errorContainer and may claim again; on failure it makes the container visible before
    // inserting the error fragment.
    private val loadCallback: (Boolean) -> Unit = {
        dismissLoading()
        if (it) {
            initViews()
        } else {
            errorContainer.visibility = View.VISIBLE
            FragmentUtils.replaceFragment(supportFragmentManager, R.id.errorContainer, getErrorFragment())
        }
    }

    // Example with a daily task: installStatus 300 and playStatus 300 gives view types 2,1,0;
    // installStatus 300 with any other playStatus gives 1,2,0; any other installStatus gives
    // 0,1,2. Without a daily task only types 0 and 1 appear, with 1 first when installStatus is
    // 300.
    private fun populateTaskList() {
        HeyBeautyDelegate.getHeyBeautyEntity()?.let {
            val taskItems = ArrayList<MultiItemData>()
            val isPlayCompleted = it.playStatus == 300
            val isInstalled = it.installStatus == 300
            if (it.hasDailyTask()) {
                // With a daily task the banner shows a fixed label; otherwise it shows the
                // entity's totalCoins with a leading plus.
                tvBannerReward.text = "1000+"
                if (isInstalled) {
                    if (isPlayCompleted) {
                        taskItems.add(MultiItemData(it, 2))
                        taskItems.add(MultiItemData(it, 1))
                    } else {
                        taskItems.add(MultiItemData(it, 1))
                        taskItems.add(MultiItemData(it, 2))
                    }
                    taskItems.add(MultiItemData(it, 0))
                } else {
                    taskItems.add(MultiItemData(it, 0))
                    taskItems.add(MultiItemData(it, 1))
                    taskItems.add(MultiItemData(it, 2))
                }
            } else {
                tvBannerReward.text = "+${it.totalCoins}"
                if (isInstalled) {
                    taskItems.add(MultiItemData(it, 1))
                    taskItems.add(MultiItemData(it, 0))
                } else {
                    taskItems.add(MultiItemData(it, 0))
                    taskItems.add(MultiItemData(it, 1))
                }
            }
            // setNewData replaces every item, so repeated calls from initViews don't accumulate
            // rows.
            initJoinPoints().setNewData(taskItems)
        }
    }

    // Builds a centred long toast from a custom layout. Type 1, 2 and 4/5 each pick their own
    // title string, and any other type falls back to joy_welfare_112.
    private fun displaySimpleRewardToast(coins: Int, type: Int) {
        val toastView = LayoutInflater.from(this).inflate(R.layout.toast_reading_act_reward, null)
        toastView.findViewById<TextView>(R.id.tvTxt)?.text = when (type) {
            1 -> ResUtils.getString2(R.string.joy_welfare_110)
            2 -> ResUtils.getString2(R.string.joy_welfare_111)
            4, 5 -> ResUtils.getString2(R.string.joy_welfare_120)
            else -> ResUtils.getString2(R.string.joy_welfare_112)
        }
        // The coin count is formatted into joy_welfare_016.
        toastView.findViewById<TextView>(R.id.tvReward)?.text = ResUtils.formatString(R.string.joy_welfare_016, coins)

        val toast = Toast(this)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.view = toastView
        toast.duration = Toast.LENGTH_LONG
        toast.show()
    }

    private fun displayCardRewardToast(coins: Int, cardAmount: Long, type: Int) {
        val toastView = LayoutInflater.from(this).inflate(R.layout.toast_hey_beauty_reward, null)
        toastView.findViewById<TextView>(R.id.tvTxt)?.text = when (type) {
            1 -> ResUtils.getString2(R.string.joy_welfare_110)
            2 -> ResUtils.getString2(R.string.joy_welfare_111)
            4, 5 -> ResUtils.getString2(R.string.joy_welfare_120)
            else -> ResUtils.getString2(R.string.joy_welfare_112)
        }
        // Unlike the simple toast, coins here are shown as raw text with a leading plus.
        toastView.findViewById<TextView>(R.id.tvCoinReward)?.text = "+$coins"
        val cardDayAmount = HeyBeautyDelegate.toCardDays(cardAmount)
        // Only values above 1 use joy_no_ad_card_030; 1, and also 0, use joy_no_ad_card_029.
        toastView.findViewById<TextView>(R.id.tvCardReward)?.text = if (cardDayAmount > 1) {
            ResUtils.formatString(R.string.joy_no_ad_card_030, cardDayAmount)
        } else {
            ResUtils.formatString(R.string.joy_no_ad_card_029, cardDayAmount)
        }

        val toast = Toast(this)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.view = toastView
        toast.duration = Toast.LENGTH_LONG
        toast.show()
    }

    private fun showRulesDialog() {
        val title = ResUtils.getString2(R.string.joy_welfare_066)
        val desc = ArrayList<CharSequence>()
        val sdf = SpannableStringBuilder()
        sdf.append(ResUtils.getString2(R.string.joy_welfare_123))
        // TypefaceSpan(Typeface) exists only from API 28, so older versions append the same text
        // without a span.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val typeface = TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")
            val typefaceSpan = TypefaceSpan(typeface)
            // startIndex is taken after joy_welfare_123 has been appended, so the span covers only
            // joy_welfare_124.
            val startIndex = sdf.length
            sdf.append(ResUtils.getString2(R.string.joy_welfare_124))
            val endIndex = sdf.length
            // INCLUSIVE_EXCLUSIVE means text inserted at the start of the range inherits the font,
            // while text inserted at its end does not.
            sdf.setSpan(typefaceSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        } else {
            sdf.append(ResUtils.getString2(R.string.joy_welfare_124))
        }
        // An immutable copy is passed on so the dialog gets a fixed snapshot of the text and its
        // span.
        val content = SpannedString(sdf)
        desc.add(content)

        desc.add(ResUtils.getString2(R.string.joy_welfare_125))
        desc.add(ResUtils.getString2(R.string.joy_welfare_126))
        // The dialog receives three paragraphs: the combined styled text followed by two plain
        // strings.
        WelfareTipsDialog.show(supportFragmentManager, title, desc)
    }

    // Both accessors return their lazy instance, created on first call and reused on every later
    // call.
    private fun initJoinPoints() = adapterLazy.value
    private fun getErrorFragment() = errorFragmentLazy.value
}
