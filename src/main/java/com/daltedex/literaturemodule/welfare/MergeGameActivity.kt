package com.daltedex.literaturemodule.welfare

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.textview.ObjectivityExtraBoldSlantedTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.welfare.adapter.HeyBeautyAdapter
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import kotlinx.android.synthetic.main.activity_merge_game.*

class MergeGameActivity : BaseMvpFragmentActivity<MvpBinder?>(), PageListener {
    private var launchedStore = false
    private var needsReloadOnResume = false
    private val adapter: HeyBeautyAdapter by lazy { HeyBeautyAdapter(this) }
    private val errorFragment by lazy { ErrorFragment.create(this) }
    // Reused by every reload. On success it re-runs initViews so the banner rebinds from the
    // refreshed entity. On failure it shows ErrorFragment, whose retry comes back through
    // onPageResumed.
    private val loadCallback: (Boolean) -> Unit = { ok ->
        dismissLoading()
        if (ok) {
            initViews()
        } else {
            findViewById<FrameLayout>(R.id.errorContainer).visibility = View.VISIBLE
            FragmentUtils.replaceFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        }
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun getLayoutResId(): Int = R.layout.activity_merge_game

    override fun initViews() {
        val entity = HeyBeautyDelegate.getMergeGameEntity()
        // With no merge-game entity there is nothing to show, so the page closes. This also
        // applies after a successful reload that left no entity.
        if (entity == null) {
            finish()
            return
        }
        findViewById<FrameLayout>(R.id.errorContainer).visibility = View.GONE
        bindBanner()
        // The reward is claimed only while some remains unclaimed. A successful claim triggers a
        // refetch, and its callback calls initViews again. The cycle stops once the refreshed
        // entity reports unReceivedReward of 0 or the claim fails.
        if (entity.unReceivedReward > 0) {
            HeyBeautyDelegate.doHeyBeauty("mg") { success, totalReward, _, code ->
                if (success) {
                    showRewardToast(totalReward, code)
                    EventReporter.reportValue("rewards_game_merge_success_toast", "type", code)
                    showLoading()
                    HeyBeautyDelegate.fetchHeyBeauty("mg", this, loadCallback)
                }
            }
        }
    }

    override fun initData() {
        StatusBarUtil.setStatusBar(this, 0, null)
        smartTitleBar.initTitleBar(this)
        smartTitleBar.setScrollChange(scrollView)
        taskRecycler.setHasFixedSize(true)
        taskRecycler.layoutManager = LinearLayoutManager(this)
        taskRecycler.adapter = adapter
        EventReporter.recordUsage("rewards_game_merge_page_show")
    }

    // launchedStore is set only by the install or play clicks. Turning it into needsReloadOnResume
    // here, then clearing it, means only the pause caused by leaving for the game triggers a
    // reload.
    override fun onPause() {
        super.onPause()
        if (launchedStore) {
            needsReloadOnResume = true
        }
        launchedStore = false
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the game: reload the task state
        if (needsReloadOnResume) {
            // Install checks are reset before fetching, so the reload does not reuse the install
            // state from before the user left.
            HeyBeautyDelegate.resetInstallChecks()
            showLoading()
            HeyBeautyDelegate.fetchHeyBeauty("mg", this, loadCallback)
        }
        // Cleared on every resume, so each trip to the game causes at most one reload.
        needsReloadOnResume = false
    }

    override fun onViewClick(view: View) {
        // A second tap on the same view within 1000 ms is ignored.
        if (DoubleClickChecker.isDoubleClick(1000, view)) {
            return
        }
        when (view.id) {
            R.id.stbBack -> finish()
            R.id.installAction -> {
                launchedStore = true
                EventReporter.recordUsage("rewards_game_merge_task2_click")
                WelfareManager.instance.launchPackage(this, "com.serenasecret.mergegame")
            }
            R.id.playAction -> {
                launchedStore = true
                // Reported as 0 when no entity is loaded.
                val passDays = HeyBeautyDelegate.getMergeGameEntity()?.playPassDays ?: 0
                val isInstalled = HeyBeautyDelegate.isMergeGameInstalled()
                EventReporter.reportPath(
                    "rewards_game_merge_task3_click",
                    mapOf("status" to passDays, "kind" to (if (isInstalled) 1 else 0))
                )
                WelfareManager.instance.launchPackage(this, "com.serenasecret.mergegame")
            }
        }
    }

    override fun onPageResumed() {
        // The error page is removed before reloading. If the reload fails, loadCallback puts it
        // back.
        FragmentUtils.removeFragment(supportFragmentManager, R.id.errorContainer, errorFragment)
        showLoading()
        HeyBeautyDelegate.fetchHeyBeauty("mg", this, loadCallback)
    }

    private fun bindBanner() {
        val entity = HeyBeautyDelegate.getMergeGameEntity()
        if (entity != null) {
            val bannerList = mutableListOf<MultiItemData>()
            // Both rows carry the same entity and only their order changes. With installStatus 300
            // the type-3 row comes first; otherwise the type-0 row does.
            val isFinished = entity.installStatus == 300
            findViewById<ObjectivityExtraBoldSlantedTextView>(R.id.tvBannerReward).text = "+${entity.totalCoins}"
            if (isFinished) {
                bannerList.add(MultiItemData(entity, 3))
                bannerList.add(MultiItemData(entity, 0))
            } else {
                bannerList.add(MultiItemData(entity, 0))
                bannerList.add(MultiItemData(entity, 3))
            }
            adapter.setNewData(bannerList)
        }
    }

    override fun shouldApplyStatusBar(): Boolean = false

    override fun setTopSpaceWithCutout(v: View?) {}

    private fun showRewardToast(totalReward: Int, taskType: Int) {
        // There is no parent because the view belongs to a Toast, not to this layout.
        val view = LayoutInflater.from(this).inflate(R.layout.toast_reading_act_reward, null)
        val tips = view.findViewById<TextView?>(R.id.tvTxt)
        tips?.let {
            // Any taskType other than 1 gets joy_welfare_112.
            it.text = if (taskType != 1) {
                ResUtils.getString(R.string.joy_welfare_112)
            } else {
                ResUtils.getString(R.string.joy_welfare_110)
            }
        }
        view.findViewById<TextView?>(R.id.tvReward)?.let {
            it.text = ResUtils.formatString(R.string.joy_welfare_016, totalReward)
        }
        Toast(this).apply {
            setGravity(Gravity.CENTER, 0, 0)
            setView(view)
            duration = Toast.LENGTH_LONG
        }.show()
    }
}
