package com.daltedex.smartdialer.home

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.MessageQueue
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.TracerFacade
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.colibrow.daltedex.monitorcompat2.backgroundmonitor.utils.BackgroundExecutor
import com.daltedex.base.tplog.TPLog
import com.daltedex.dialer.base.account.AccountListener
import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.dialer.base.baseutil.AppUtils as BaseUtil
import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.app.AppMaster
import com.daltedex.library.core2.GlobalConfig
import com.daltedex.library.core2.InstallVersionHelper
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.bean.MainTabBean
import com.daltedex.library.broadcast.BroadcastCenter
import com.daltedex.library.core.AppConstants.WEBVIEW_ACTION
import com.daltedex.library.ezalter.EzBean
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.fragment.BaseFragment
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.ActivityLeakUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.NetworkReceiver
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.StringUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literature.R
import com.daltedex.literature.officialpush.NotificationHandler
import com.daltedex.literature.officialpush.local.LocalPushDispatcher
import com.daltedex.literature.startup.TPDStartupActivity
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.audio.utils.AudioTimeTracker
import com.daltedex.literaturemodule.book.read.readerpage.ReaderEventTracker
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.book.serial.OffsetListener
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.book.shelf.ShelfState
import com.daltedex.literaturemodule.book.shelf.ui.BookShelfNewFragment
import com.daltedex.literaturemodule.book.shelf.view.HomeContinueReadingView
import com.daltedex.literaturemodule.book.store.StoreBaseFragment
import com.daltedex.literaturemodule.book.store.flow.StoreFlowFragment
import com.daltedex.literaturemodule.book.store.v2.StoreFragmentV2
import com.daltedex.literaturemodule.coin.BookCoinNotiBonusDialog
import com.daltedex.literaturemodule.coin.bean.PurchaseConfig
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.DBHandler
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean
import com.daltedex.literaturemodule.dialog.DialogQueueManager
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.logger.Logger
import com.daltedex.literaturemodule.home.HomeFloatBean
import com.daltedex.literaturemodule.home.presenter.HomePresenter
import com.daltedex.literaturemodule.home.view.HomeFloatView
import com.daltedex.literaturemodule.home.view2.HomeView
import com.daltedex.literaturemodule.permission.NotificationPermission as NotificationGuideHelper
import com.daltedex.literaturemodule.push.ongoing.OngoingNotificationManager
import com.daltedex.literaturemodule.search.SearchHistoryStore
import com.daltedex.literaturemodule.search.SearchTabFragment
import com.daltedex.literaturemodule.shorts.ShortTrailerManager
import com.daltedex.literaturemodule.shorts.ShortsTabFragment
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.splash.SplashBookDelegate
import com.daltedex.literaturemodule.splash.camp.CampBookDelegate
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.user.account.model.AccountHandler
import com.daltedex.literaturemodule.user.mine.MineFragment
import com.daltedex.literaturemodule.user.rate.RateManager
import com.daltedex.literaturemodule.utils.BadgeUtils
import com.daltedex.literaturemodule.utils.RemindScheduler
import com.daltedex.literaturemodule.view.BottomNavigationView
import com.daltedex.literaturemodule.webview.BookEntranceTransferBean
import com.daltedex.literaturemodule.webview.WebUrlParser
import com.daltedex.literaturemodule.webview.WebViewActionRouter
import com.daltedex.literaturemodule.welfare.PurchaseActFragment
import com.daltedex.literaturemodule.welfare.WelfareFragment
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.literaturemodule.welfare.delegate.FacebookFollowDelegate
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import com.daltedex.literaturemodule.welfare.festival.ActFestivalFragment
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener
import com.daltedex.smartdialer.process.ProcessState
import com.daltedex.smartdialer.utils.EmulatorDetector
import com.daltedex.smartdialer.utils.LogUtil
import com.google.android.zod.Main
import com.google.gson.Gson
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.wwkk
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.UUID

class HomeActivity : BaseMvpFragmentActivity<HomeView>(), MvpContract,
    WelfareViewListener, OffsetListener {

    internal var currentTab = 0
    private var currentFragment: Fragment? = null // 当前显示的Fragment
    private val fragmentMap by lazy { HashMap<Int, Fragment>() }
    private var networkReceiver: NetworkReceiver? = null
    private var isEntranceAction: Boolean = false

    private var lastBackPressTime: Long = 0
    private var movedToBackground: Boolean = false
    private var notificationSource = 0
    private var sourceTag = "source_icon"
    private var defaultTabIndex = 0 // 首次进入App时的默认tab

    private val rxSubscriptions = ArrayList<Disposable>()
    private var isFirstResume = true

    private val continueReadingView by lazy { findViewById<HomeContinueReadingView>(R.id.continueReadingView) }

    private var personalizedSwitch: Boolean = true  //个性化推荐开关

    /**
     * Runs on create, after login state changes and on the first resume of a new day or after
     * returning from the background.
     */
    private fun initDataEveryDay() {
        DialogQueueManager.resume()
        ActivateHelper.addCallback(InitDataSuccessCallback(this))
        CampBookDelegate.checkSplash()
    }

    internal val disposables = CompositeDisposable()
    /**
     * Logout and account switches both reset per-user state and then rerun the daily init. A
     * status change also wipes cached chapters, shorts, badges and search history.
     */
    private val accountListener = object : AccountListener() {
        override fun onLogout() {
            AudioManager.releasePlayer()
            // The daily counters and gift states are only cleared on logout for old users.
            if (UserInfoManager.isOldUser()) {
                ReadTimeTracker.clearToday()
                AudioTimeTracker.resetToday()
                AppStateCache.resetState(true)
                AppStateCache.setExpansionPopupShowTimes(0)
                VirtualSerialManager.reset()
                ContinueReadGiftDelegate.resetReadInfo()
                UnlockTicketDelegate.resetRecord()
                FacebookFollowDelegate.setFollowFbTaskDone(false)
                SplashBookDelegate.resetSplashBook()
                scheduleIdleCleanup()
            }
            PrefsManager.getInstance().putBoolean("book_shelf_syn_ready", false)
            JLBillingDataHandler.getInstance().reset()
            WelfareManager.reset()
            initDataEveryDay()
        }

        override fun onStatusChanged(state: Int) {
            AudioManager.releasePlayer()
            DBHandler.instance.getBookChapterDao().clearAll()
            DBHandler.instance.getShortsDao().clearAll()
            UnlockManager.getInstance().run { reset2() }
            ReadTimeTracker.reset()
            AudioTimeTracker.resetAll()
            continueReadingView?.reset()
            BookCoinDelegate.reset()
            AppStateCache.resetState(true)
            AppStateCache.setExpansionPopupShowTimes(0)
            VirtualSerialManager.reset()
            ContinueReadGiftDelegate.resetReadInfo()
            UnlockTicketDelegate.resetRecord()
            FacebookFollowDelegate.setFollowFbTaskDone(false)
            BadgeUtils.clearBadge()
            SearchHistoryStore.clearSearchHistory()
            JLBillingDataHandler.getInstance().reset()
            WelfareManager.reset()
            initDataEveryDay()
            SplashBookDelegate.resetSplashBook()
            scheduleIdleCleanup()
        }
    }

    private val tabBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action.orEmpty()) {
                "ACTION_CHOOSE_TAB" ->
                    intent?.getIntExtra("slide", 0)?.let { selectTab(it) }

                "ACTION_CHOOSE_TAB_IN_CITY" -> {
                    // A broadcast without the bean is ignored entirely, and no tab switch happens.
                    val mainTabBean =
                        intent?.getParcelableExtra<MainTabBean>("slide_main_bean")
                            ?: return
                    // When the store fragment already exists, the channel is pushed through its
                    // LiveData. Otherwise it is saved to prefs for the store tab to read when it
                    // is created.
                    if (fragmentMap.containsKey(1)) {
                        StoreFragmentV2.getChannelLiveData()
                            .setValue(mainTabBean.positionId)
                    } else {
                        PrefsManager.getInstance().putInt(
                            "key_store_default_tab", mainTabBean.positionId
                        )
                    }
                    selectTab(mainTabBean.page)
                }

                "ACTION_SHOW_YML_IN_CITY" -> {
                    // The store tab is selected first so the refresh below finds it as the current
                    // fragment.
                    selectTab(1)
                    refreshStoreFlowFragment()
                }
            }
        }
    }

    /**
     * The action list must stay identical to the one passed to unregisterReceiver in onDestroy.
     */
    private fun registerTabBroadcasts() {
        AccountUtil.addListener(accountListener)
        BroadcastCenter.getInstance().registerReceiver(
            tabBroadcastReceiver,
            "ACTION_CHOOSE_TAB",
            "ACTION_SHOW_YML_IN_CITY",
            "ACTION_CHOOSE_TAB_IN_CITY",
            "android.intent.action.CLOSE_SYSTEM_DIALOGS"
        )
    }

    private fun subscribeRxBus() {
        val rxContinueReading =
            RxEventBus.getInstance().observe("RX_CONTINUE_READING", String::class.java)
                .subscribe(object : Consumer<String?> {
                    // Known commands adjust the continue-reading view. Any other payload is taken
                    // as a ReadRecordBean JSON.
                    override fun accept(pl: String?) {
                        var handled = true
                        when (pl) {
                            "DISMISS" -> {
                                // Store (1) and shelf (0) get the state with the first flag false.
                                // Every other tab passes true.
                                val isTabStoreOrShelf = currentTab == 1 || currentTab == 0
                                continueReadingView?.setVisibilityState(
                                    !isTabStoreOrShelf,
                                    currentTab == 0
                                )
                            }
                            "SHOW" -> {
                                when (currentTab) {
                                    0 -> continueReadingView?.showWithAutoHide()
                                    1 -> continueReadingView?.showManually()
                                }
                                OngoingNotificationManager.refreshNotification()
                            }
                            "FOLD" -> continueReadingView?.expandFromPopup()
                            "REFRESH" -> ContinueReadingHelper.fetchLocalRecords()
                            else -> handled = false
                        }
                        if (!handled) {
                            // A null payload or the literal text "null" clears the book shown in
                            // the view.
                            val record =
                                if (pl == null || pl == "null") null else Gson().fromJson(
                                    pl,
                                    ReadRecordBean::class.java
                                )
                            continueReadingView?.setBook(record)
                        }
                        // Runs for every payload, including commands.
                        findViewById<HomeFloatView>(R.id.homeFloatView)?.setPage(
                            currentTab,
                            HomeFloatBean.NOBID_LANDING
                        )
                    }
                })
        val rxRefreshPurchase =
            RxEventBus.getInstance().observe("RX_REFRESH_PURCHASE", String::class.java)
                .subscribe { }
        val rxRefreshNoAdCard =
            RxEventBus.getInstance().observe("RX_REFRESH_NO_AD_CARD", String::class.java)
                .subscribe(object : Consumer<String?> {
                    override fun accept(t: String?) {
                        findViewById<HomeFloatView>(R.id.homeFloatView)?.setPage(
                            currentTab,
                            HomeFloatBean.FREE_CARD
                        )
                    }
                })
        val rxEnableNotiBonus =
            RxEventBus.getInstance().observe("RX_ENABLE_NOTI_BONUS", String::class.java)
                .subscribe(object : Consumer<String> {
                    // A value of zero or less shows the bonus dialog. A payload that is not an
                    // integer makes toInt throw.
                    override fun accept(cost: String) {
                        val enabled = cost.toInt()
                        if (enabled <= 0) {
                            // Remembered so the onResume after the user enables notifications
                            // grants the bonus.
                            notificationSource = 8
                            BookCoinNotiBonusDialog.show(
                                supportFragmentManager,
                                WelfareManager.getNotificationDetail()?.extraNotiBonus ?: 0
                            )
                        }
                    }
                })
        val rxKickedOut =
            RxEventBus.getInstance().observe("RX_ACCOUNT_KICKED_OUT", String::class.java)
                .subscribe { }
        val rxHomeFloat =
            RxEventBus.getInstance().observe("RX_HOME_FLOAT", String::class.java)
                .subscribe(object : Consumer<String?> {
                    override fun accept(pus: String?) {
                        findViewById<HomeFloatView>(R.id.homeFloatView)?.setPaused(pus.equals("true"))
                    }
                })
        rxSubscriptions.add(rxContinueReading)
        rxSubscriptions.add(rxRefreshPurchase)
        rxSubscriptions.add(rxRefreshNoAdCard)
        rxSubscriptions.add(rxEnableNotiBonus)
        rxSubscriptions.add(rxKickedOut)
        rxSubscriptions.add(rxHomeFloat)
    }

    /**
     * Shorts tab (4) when shorts are available, otherwise the store tab (1).
     */
    private fun initDefaultTab() {
        defaultTabIndex = if (ShortsHelper.isShortsAvailable()) 4 else 1
    }

    internal fun refreshStoreFragment() {
        if (currentTab != 1) return
        (currentFragment as? StoreBaseFragment<*>)?.refreshContent()
    }

    /**
     * Only the English and Spanish store uses StoreFlowFragment, and only while the store tab is
     * showing.
     */
    private fun refreshStoreFlowFragment() {
        if (!LanguageManager.isEnglishOrSpanish()) return
        if (currentTab != 1) return
        (currentFragment as? StoreFlowFragment)?.showYouMayLike()
    }

    override fun getPresenterClass() = HomePresenter::class.java

    override fun getLayoutResId(): Int = com.dorvitec.business.R.layout.activity_main

    /**
     * Active purchase promotions appear in the floating view. Otherwise the bottom navigation tab
     * is updated.
     */
    override fun onShowLoading() {
        if (EzUtil.isHighSkuGuideEligible() || ShortsHelper.isShortsEnabled() || ActFestivalDelegate.isActValid) {
            findViewById<HomeFloatView>(R.id.homeFloatView)?.setPage(
                currentTab,
                HomeFloatBean.PURCHASE_ACT
            )
        } else {
            findViewById<BottomNavigationView>(R.id.bottom_navigation)?.updatePurchaseActTab()
        }
    }

    override fun shouldApplyStatusBar() = false

    override fun setTopSpaceWithCutout(topView: View?) {
    }

    override fun onPreInit() {
        handleIntentPush(intent, true)
        // Stops here when the agreement check above diverted to the startup screen.
        if (skipInit) {
            return
        }
        ActiveDayTracker.recordActiveToday()
    }

    override fun initViews() {
        initDefaultTab()
        subscribeRxBus()

        VirtualSerialManager.startSerialTimer()
        networkReceiver = NetworkReceiver(this, object : NetworkReceiver.NetworkStateListener {
            override fun onConnected() {
                AccountHandler.init()
                LocalPushDispatcher.recordScreenEvent(this@HomeActivity, "net_change")
                scheduleIdleCleanup()
            }

            override fun onDisconnected() = Unit
        })

        // The campaign landing only runs on a first launch without logging enabled. Otherwise the
        // presenter's hideLoading runs instead.
        if (PrefUtil.getKeyBoolean("first_launch", false) && !GlobalConfig.instance.isLogEnabled()) {
            reportCampaignResult()
        } else {
           presenter?.hideLoading()
        }

        if (!isEntranceAction) {
            selectTab(defaultTabIndex)
        }
        WelfareManager.addListener( this,this)
        VirtualSerialManager.registerBookCallback(this,this)
        scheduleIdleTasks()
        AppStateCache.refreshDayIfNew()
        initDataEveryDay()
    }

    override fun initData() {
        StatusBarUtil.setStatusBarColor(this, 0, null)
        StatusBarUtil.setLightMode(this)
        initLaunchState(intent)
        continueReadingView?.setOnViewHeightChange { height ->
            findViewById<HomeFloatView>(R.id.homeFloatView)?.setBottomMargin(height)
        }

        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(index: Int) = selectTab(index)
        })

        ShelfState.INSTANCE.getCountLiveData().observe(this, Observer { count ->
            findViewById<BottomNavigationView>(R.id.bottom_navigation).setUpdateBadgeCount(count)
            if (count > 0) {
                EventReporter.record(
                    "oppo_upgrade_tag_show",
                    "num",
                    count
                )
            }
        })

        ShelfState.INSTANCE.getEditLiveData().observe(this, Observer { click ->
            if (click) {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).hideShelfPoint()
            }
        })

        WelfareManager.rewardStatusLiveData
            .observe(this, Observer<Pair<Int, Int>> {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).setWelfarePoint(it)
            })
    }

    /**
     * Exit needs two presses within 2000 ms. Example: a press at t=10000 only shows the toast. A
     * second press at 11500 (1500 ms later) exits. A press at 12500 instead (2500 ms later) shows
     * the toast again and restarts the window.
     */
    override fun onBackPressed() {
        LogUtil.log(this, "onBackPressed")
        val nowTime = System.currentTimeMillis()
        if (lastBackPressTime == 0L || nowTime - lastBackPressTime > 2000) {
            ToastUtils.showToast(R.string.joy_toast_001)
            lastBackPressTime = nowTime
            return
        }
        // Reset so a third quick press starts a new pair instead of counting as a second press.
        lastBackPressTime = 0

        EventReporter.record("path_exit", "path_exit_tab", currentTab)
        LocalPushDispatcher.recordScreenEvent(BaseUtil.getAppContext(), "back_app")
        // The task is normally kept alive in the background. finish is the fallback when it cannot
        // be moved. The flag makes the next onResume rerun the daily init.
        if (moveTaskToBack(true)) {
            TPLog.info(TAG, "move task to back")
            movedToBackground = true
        } else finish()
    }

    /**
     * super runs first. When init was skipped for a missing agreement, nothing was registered, so
     * there is nothing to release.
     */
    override fun onDestroy() {
        LogUtil.log(this, "onDestroy")
        super.onDestroy()
        if (skipInit) {
            return
        }
        VirtualSerialManager.cancelSerialTimer()
        disposables.dispose()
        networkReceiver?.unregister(this)
        ActivityLeakUtil.release(this)
        ProcessState.reset()
        AccountUtil.removeListener(accountListener)
        RxEventBus.getInstance().unregister(CompositeDisposable(rxSubscriptions))
        VirtualSerialManager.unregisterBookCallback(this)

        BroadcastCenter.getInstance()
            .unregisterReceiver(
                tabBroadcastReceiver,
                "ACTION_CHOOSE_TAB",
                "ACTION_SHOW_YML_IN_CITY",
                "ACTION_CHOOSE_TAB_IN_CITY",
                "android.intent.action.CLOSE_SYSTEM_DIALOGS"
            )
    }

    override fun onNewIntent(intent: Intent) {
        LogUtil.log(this, "onNewIntent")
        super.onNewIntent(intent)
        handleIntentPush(intent, false)
        handleDeepLink(intent)
        if (this.intent.getBooleanExtra("remain", false)) return
        // The recreate flag is cleared on the same intent before relaunching, so the new instance
        // does not recreate itself again.
        if (this.intent.getBooleanExtra("recreate", false)) {
            finish()
            val intent = this.intent
            intent.putExtra("recreate", false)
            startActivity(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        // Paused dialogs resume through showOnResume or the daily init.
        DialogQueueManager.suspend()
        findViewById<HomeFloatView>(R.id.homeFloatView)?.setAutoRotate(false)
    }

    @SuppressLint("CheckResult")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 399) {
            // An empty result, as when the request is cancelled, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reminders are only scheduled when reminder JSON was saved before the permission
                // request.
                if ((!TextUtils.isEmpty(PrefsManager.getInstance().getString("KEY_REMIND_JSON", "")))) {
                    RemindScheduler.schedule(
                        this@HomeActivity, WebUrlParser.parseCalendarReminder(
                            PrefsManager.getInstance().getString("KEY_REMIND_JSON", "")
                        )
                    )
                }
            } else {
                RemindScheduler.cancel()
                ToastUtils.showToast("请到手机设置的\"权限管理\"中开启日历权限")
            }
        }
    }

    /**
     * Daily and notification bookkeeping runs on every resume. Dialogs, the coupon refresh and the
     * notification guide are skipped on the first resume after creation.
     */
    override fun onResume() {
        Main.Start(this)
        super.onResume()
        EmulatorDetector.checkDevice(this,
            object : EmulatorDetector.EmulatorCallback {
                override fun onConfirmed() {
                    finish()
                }
            })

        window.setBackgroundDrawable(null)
        ActiveDayTracker.recordActiveToday()
        // A new calendar day is treated like a return from the background, so the daily init below
        // runs.
        if (AppStateCache.refreshDayIfNew()) {
            movedToBackground = true
        }
        // Stops the coupon refresh further down from running on a resume that already did the
        // daily init.
        var dataRefreshed = false
        if (movedToBackground) {
            movedToBackground = false
            initDataEveryDay()
            dataRefreshed = true
        }

        // notificationSource is set before the user leaves for the notification settings (8 from
        // the bonus dialog, 1 from the guide). On the next resume it records whether notifications
        // are now on, and for 8 it pays the bonus.
        if (notificationSource > 0) {
            if (NotificationPermissionUtils.isNotificationEnabled(wwkk.getContext())) {
                EventReporter.record(
                    "notification_success",
                    "source",
                    notificationSource
                )
                if (notificationSource == 8) {
                    showNotiBonusTask()
                }
            }
            // Cleared whether or not notifications were enabled, so each attempt is checked only
            // once.
            notificationSource = 0
        }
        if (isFirstResume) {
            isFirstResume = false
        } else {
            if (!dataRefreshed && EzUtil.isWelfareTest) {
                CouponDelegate.refreshStaleData()
            }
            if (!EzUtil.enableNotiBonus && NotificationGuideHelper.shouldShowGuide(this)) {
                // Set after the check above, so the result of this guide is only evaluated on a
                // later resume.
                notificationSource = 1
            }
            DialogQueueManager.showOnResume(this, currentTab)
        }
        findViewById<HomeFloatView>(R.id.homeFloatView)?.setAutoRotate(true)
        ContinueReadingHelper.refresh()
    }

    override fun onStart() {
        super.onStart()
        window.setBackgroundDrawable(null)
        HeyBeautyDelegate.resetInstallChecks()

        if (GlobalConfig.instance.isFilterEnabled()) {
            ReaderEventTracker.getInstance().report("AppDeepLink", "HomeActivity", "showHomeActivity")
        }
    }

    private fun reportHomeShow(isFromCos: Boolean) {
        // Runs off the main thread. sourceTag is only switched to "source_cos" when isFromCos is
        // true.
        BackgroundExecutor.execute(Runnable {
            if (isFromCos) sourceTag = "source_cos" // 如果当前页面展示来源于cos，则先修改 sourceTag
            val map = hashMapOf<String, Any?>()
            map["source"] = sourceTag
            map["status"] = if (AccountUtil.isLoggedIn()) AccountUtil.getPlatform() else "visitor"
            EventReporter.record("path_login_status", map)
        }, null, "recordHomeShow", BackgroundExecutor.ThreadType.CALCULATION)
    }

    override fun onShowDialog() {
        if (ShortsHelper.isShortsEnabled()) {
            findViewById<HomeFloatView>(R.id.homeFloatView)?.setPage(
                currentTab,
                HomeFloatBean.FESTIVAL_ACT
            )
        } else {
            findViewById<BottomNavigationView>(R.id.bottom_navigation)?.updateActFestivalTab()
        }
    }

    override fun onOffsetChanged(offset: Long) {
        ContinueReadingHelper.refresh()
    }

    private fun initLaunchState(intent: Intent) {
        // Each launch state gets a new session id for reader events.
        ReaderEventTracker.getInstance().setSessionId(UUID.randomUUID().toString())
        registerTabBroadcasts()
        handlePageJump()
        personalizedSwitch = ((PrefsManager.getInstance().getInt("key_personalized_switch", 1)) == 1)
    }

    private fun storeDeepLinkUri(intent: Intent?) {
        intent?.data?.let {
            PrefsManager.getInstance().putString("APP_URL_SCHEME", it.toString())
            // The upload copy is written too, but handleDeepLink clears only APP_URL_SCHEME, so
            // the upload copy outlives parsing.
            PrefsManager.getInstance().putString("APP_URL_SCHEME_UPLOAD", it.toString())
            // Makes onStart report that the home screen was shown from a deep link.
            GlobalConfig.instance.setFilterEnabled(true)
            ReaderEventTracker.getInstance().report("AppDeepLink", "HomeActivity", "openHomeActivity $it")
        }
    }

    private fun handlePageJump() {
        Logger.logDebug("push_ad_log", "handlePageJump")
        handleDeepLink(intent)
        reportHomeShow(false)
    }

    /**
     * The handler returns false, so it runs once, on the first idle moment of the main queue after
     * the views are set up.
     */
    private fun scheduleIdleTasks() {
        Looper.myQueue().addIdleHandler(object : MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                presenter?.showLoading()
                presenter?.showError()
                EventReporter.record(
                    "activate_tab_show",
                    mapOf(
                        "network" to NetworkUtils.getNetworkType(this@HomeActivity),
                        "style" to if (EzUtil.isWelfareTest) "with_reward" else "no_reward"
                    )
                )
                ShortsHelper.reportVideoServiceResult()
                return false
            }
        })
    }

    /**
     * Copies the server purchase config into the coin, unlock, rating and billing holders, then
     * refreshes which tabs are visible.
     */
    internal fun applyPurchaseConfig(config: PurchaseConfig) {
        BookCoinDelegate.updateBalance(config.coinBalance)
        BookCoinDelegate.setOrderNum(config.orderNum)
        BookCoinDelegate.setShortUnlocked(config.isShortUnlocked)
        VirtualSerialManager.setConfig(config.virtualSerialConfig)
        findViewById<BottomNavigationView>(R.id.bottom_navigation)?.updateTabVisibility()
        UnlockTicketDelegate.setAccount(config.unlockTicketAccount)
        // Only products of type 1 inherit the config's origin product id.
        config.noAdCardsProducts?.forEach {
            if (it.productType == 1) {
                it.originProductId = config.originProductId
            }
        }
        RateManager.ready = config.canShowUserRate
        ShortTrailerManager.trailerOpenType = config.shortTrailerShow
        JLBillingDataHandler.getInstance().noAdCardsRemainExpireAt =
            config.noAdCardRemainExpireAt
        JLBillingDataHandler.getInstance().setNoAdCardsExpireIn(
            config.noAdCardRemainDur
        )
        // Missing sku ids become empty strings. When noAdCardsProducts is null, supSkuId is null
        // and the vip product ids are dropped as well.
        val supSkuId =  config.noAdCardsProducts?.map { it.skuId?:""}?.toMutableList()
        config.vipProductIds?.let {
            supSkuId?.addAll(it)
        }
        JLBillingDataHandler.getInstance().updateOnlineSkuIds(config.skuList, supSkuId) { _, _ ->
        }
    }

    /**
     * Only these five actions count as a tab entrance. Every other action leaves the default tab
     * to be selected in initViews.
     */
    private fun updateEntranceState(params: String) {
        val action = WebViewActionRouter.parseAction(params)
        isEntranceAction = action == WEBVIEW_ACTION.ENTRANCE_STORE
                || action == WEBVIEW_ACTION.ENTRANCE_SHORTS
                || action == WEBVIEW_ACTION.ENTRANCE_SHELF
                || action == WEBVIEW_ACTION.ENTRANCE_WELFARE
                || action == WEBVIEW_ACTION.ENTRANCE_MINE
    }

    // 在 fragment 界面进行切换
    private fun showFragment(target: Fragment) {
        // Switches the visible tab fragment. Fragments are tagged with their simple class name, so
        // two tabs must never use the same fragment class. A call for the fragment already shown,
        // or after the activity is destroyed, does nothing.
        val targetClsName = target.javaClass.simpleName

        // 已经是当前 Fragment，忽略
        if (target === currentFragment) return
        if (isDestroyed) return

        val fm = supportFragmentManager
        var transaction = fm.beginTransaction()

        try {
            // After a state restore, the fragment manager still holds fragments from the previous
            // instance that fragmentMap does not know about. They are removed synchronously,
            // before anything is added, so they cannot stay stacked under the new ones.
            if (restored) {
                val fragmentList = fm.fragments
                for (fragment in fragmentList) {
                    transaction.remove(fragment)
                }

                transaction.commitNowAllowingStateLoss()
                transaction = fm.beginTransaction()
                restored = false
            }

            val tmp = currentFragment
            // The fragment is added only when it is neither attached nor registered under its tag.
            // Otherwise it is already in the container and is just shown, with the previous
            // fragment hidden.
            if (!target.isAdded && fm.findFragmentByTag(targetClsName) == null) {
                // Flushes earlier queued transactions so this add cannot race an add of the same
                // tag that is still pending.
                fm.executePendingTransactions()

                if (tmp == null) {
                    transaction.add(
                        R.id.content_fragment,
                        target,
                        targetClsName
                    )
                } else {
                    transaction.hide(tmp).add(
                        R.id.content_fragment,
                        target,
                        targetClsName
                    )
                }
            } else if (tmp != null) {
                transaction.hide(tmp).show(target)
            } else {
                transaction.show(target)
            }

            // State loss is allowed, so a tab switch requested after onSaveInstanceState still
            // commits instead of throwing.
            transaction.commitAllowingStateLoss()

            // This runs only if nothing above threw, so a failed transaction leaves
            // currentFragment pointing at the old fragment.
            currentFragment = target
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * fragmentMap caches one fragment per tab index. The store tab (1) may hold either
     * StoreFlowFragment or StoreFragmentV2 depending on language, so a cached entry of another
     * class is replaced rather than reused.
     */
    private fun getOrCreateFragment(index: Int, type: Class<*>): Fragment? {
        var fragment = fragmentMap[index]
        // When newInstance fails, the old entry stays in the map but is not returned.
        if (fragment == null || fragment.javaClass.name != type.name) {
            var created: Fragment? = null
            try {
                created = type.newInstance() as Fragment
                fragmentMap[index] = created
                return created
            } catch (e: Exception) {
                Logger.logError(TAG, "getFragment$e")
            }
            // a fragment that could not be created yields null
            fragment = created
        }
        return fragment
    }

    /**
     * Until the agreement is accepted, every activity is finished and the startup screen is
     * launched instead. Push extras are not processed in that case.
     */
    private fun handleIntentPush(i: Intent, isPreInit: Boolean) {
        try {
            if (!PreferenceStore.getBoolean("LAGREE_AGREEMENT", false)) {
                // Only the pre-init call marks init as skipped, which makes onPreInit and
                // onDestroy return early.
                if(isPreInit){
                    skipInit = true
                }
                val activityStack = ActivityStack.getInstance()
                activityStack.finishAll()
                val appMaster = AppMaster.getInstance()
                val context = appMaster.context
                val intent = Intent(context, TPDStartupActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // NEW_TASK is needed because the intent is built from the application context
                // while the whole stack is being finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                return
            }
            val parser = NotificationHandler()
            // "officialPush" takes precedence when an intent carries both extras. A click is
            // reported only when the push has a non-blank title.
            if (i.hasExtra("officialPush")) {
                parser.handleOfficialPush(i)
                val title = i.getStringExtra("title") ?: ""
                val body = i.getStringExtra("body") ?: ""
                val batch_id = i.getStringExtra("batch_id") ?: ""
                val source = i.getStringExtra("source") ?: ""
                if (!title.isNullOrBlank()) {
                    EventReporter.record(
                        "notification_click",
                        mapOf(
                            "source" to source,
                            "batch_id" to batch_id,
                            "title" to title,
                            "body" to body,
                            "action" to "click"
                        )
                    )
                }
            } else if (i.hasExtra("localPush")) {
                parser.handleLocalPush(i)
                val title = i.getStringExtra("title") ?: ""
                val body = i.getStringExtra("body") ?: ""
                val batch_id = i.getStringExtra("batch_id") ?: ""
                val source = i.getStringExtra("source") ?: ""
                val type = i.getBundleExtra("localPush")?.getString("recordType") ?: ""
                if (!title.isNullOrBlank()) {
                    EventReporter.record(
                        "notification_click",
                        mapOf(
                            "source" to source,
                            "batch_id" to batch_id,
                            "type" to type,
                            "title" to title,
                            "body" to body,
                            "action" to "click"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure while handling the push is logged here and never reaches the caller.
            Logger.logDebug("OfficialPush", "OfficialPush${e}")
        }
    }

    /**
     * Sets sourceTag from the deep link's "source" query. A blank source becomes "source_icon",
     * which matches neither branch below, so sourceTag ends up "source_cos".
     */
    private fun handleSourceFromUri(params: String, uri: Uri?) {
        uri?.let {
            val from = it.getQueryParameter("source")
            val source = if (StringUtil.isBlank(from)) "source_icon" else from!!
            if (TextUtils.equals(source, "source_appwidget")) {
                sourceTag = "source_appwidget"
                val extra = it.getQueryParameter("extra")
                if (!StringUtil.isBlank(extra)) {
                    try {
                        val map = HashMap<String, Any>()
                        val extraMap = Gson().fromJson(extra, map.javaClass)
                        EventReporter.record("widget_click", extraMap)
                        // "type" must be a JSON string or absent. Any other JSON type fails this cast.
                        val type = extraMap["type"] as String?
                        if (Tracer.isInitialized()) {
                            TracerFacade.logMessage(type ?: "")
                        }
                    } catch (e: Exception) {
                        Logger.logError(TAG, "widgetExtra$e")
                    }
                }
                val bean: BookEntranceTransferBean? = WebUrlParser.parseBookEntranceTransfer(params)
                val ntuJson: String? = it.getQueryParameter("ntuModel")
                // The read action is only recorded when the link carries both an ntuModel and a
                // parsable book entrance. Malformed ntuModel JSON is ignored.
                if (!TextUtils.isEmpty(ntuJson) && bean != null) {
                    try {
                        val ntuModel = Gson().fromJson<NtuModel>(ntuJson, NtuModel::class.java)
                        if (ntuModel != null) {
                            // Only the read and detail entrances set a route. Other widget links
                            // record no read action.
                            if (params.startsWith("literature://entranceBookRead")) {
                                ntuModel.route = NtuRoute.READER.value
                                ReadingRecorder.recordReadAction(NtuAction.CLICK, bean.bookId, ntuModel)
                            } else if (params.startsWith("literature://entranceBookDetail")) {
                                ntuModel.route = NtuRoute.DETAIL.value
                                ReadingRecorder.recordReadAction(NtuAction.CLICK, bean.bookId, ntuModel)
                            }
                        }
                    } catch (ignored: Exception) { }
                }
            } else if (TextUtils.equals(source, "source_popup")) {
                sourceTag = "source_popup"
            }
            else {
                sourceTag = "source_cos"
            }
        }
    }

    // 打开指定Tab
    @Synchronized
    private fun showTabFragment(index: Int) {
        // Read before any fragment is created, so it is true only for the very first tab shown in
        // this activity instance.
        val firstLauncher = fragmentMap.isEmpty()
        val target = when (index) {
            0 -> {
                getOrCreateFragment(0, BookShelfNewFragment::class.java).apply {
                    val isDefaultTab = defaultTabIndex == 0
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("is_default_tab", isDefaultTab)
                    } else this?.arguments?.apply {
                        putBoolean("is_default_tab", isDefaultTab)
                    }
                }.also { EventReporter.record("path_kernel", "key_kernel", "click_shelf") }
            }
            1 -> {
                // The personalized switch pref changed since it was last read. The cached store
                // fragment is dropped and removed at once, so getOrCreateFragment below builds a
                // fresh one and showFragment does not find the old one by tag.
                if (personalizedSwitch != ((PrefsManager.getInstance().getInt("key_personalized_switch", 1)) == 1)) {
                    personalizedSwitch = (PrefsManager.getInstance().getInt("key_personalized_switch", 1) == 1)
                    val fra = fragmentMap.remove(1)
                    fra?.run {
                        val fm = supportFragmentManager
                        val transaction = fm.beginTransaction()
                        val targetClsName = javaClass.simpleName
                        try {
                            if (isAdded && fm.findFragmentByTag(targetClsName) != null) {
                                transaction.remove(this)
                                // commitNow rather than commit, so the removal has run before
                                // showFragment looks the tag up in this same call.
                                transaction.commitNow()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                val cls = if (LanguageManager.isEnglishOrSpanish()) StoreFlowFragment::class.java
                else StoreFragmentV2::class.java
                getOrCreateFragment(1, cls).apply {
                    val isDefaultTab = defaultTabIndex == 1
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                        // IS_LAUNCHER_TAB is only written when the fragment is first given
                        // arguments. A reused store fragment keeps its original value.
                        putBoolean("IS_LAUNCHER_TAB", firstLauncher)
                    } else this?.arguments?.apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                    }
                }.also { EventReporter.record("path_kernel", "key_kernel", "click_store") }
            }
            3 -> {
                getOrCreateFragment(3, MineFragment::class.java).apply {
                    val isDefaultTab = defaultTabIndex == 3
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                    } else this?.arguments?.apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                    }
                }.also { EventReporter.record("path_kernel", "key_kernel", "click_mine") }
            }
            4 -> {
                getOrCreateFragment(4, ShortsTabFragment::class.java).apply {
                    val isDefaultTab = defaultTabIndex == 4
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                    } else this?.arguments?.apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                    }
                }.also { EventReporter.record("path_kernel", "key_kernel", "click_video") }
            }
            5 -> {
                getOrCreateFragment(5, WelfareFragment::class.java).apply {
                    val isDefaultTab = defaultTabIndex == 5
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                        putString("SOURCE", sourceTag)
                    } else this?.arguments?.apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                        putString("SOURCE", sourceTag)
                    }
                }.also { EventReporter.record("path_kernel", "key_kernel", "click_reward") }
            }
            6 -> {
                getOrCreateFragment(6, PurchaseActFragment::class.java).apply {
                    val isDefaultTab = defaultTabIndex == 6
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                        putString("SOURCE", "tab")
                    } else this?.arguments?.apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                        putString("SOURCE", "tab")
                    }
                }.also {
                    EventReporter.record("path_kernel", "key_kernel", "click_purchase_act")
                    PurchaseActDelegate.trackEntranceClick("tab", "click")
                }
            }
            7 -> {
                getOrCreateFragment(7, SearchTabFragment::class.java).apply {
                    val isDefaultTab = defaultTabIndex == 7
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                    } else this?.arguments?.apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                    }
                }.also { EventReporter.record("path_kernel", "key_kernel", "click_search") }
            }
            8 -> {
                getOrCreateFragment(8, ActFestivalFragment::class.java).apply {
                    val isDefaultTab = defaultTabIndex == 8
                    if (this?.arguments == null) this?.arguments = Bundle().apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                        putString("SOURCE", "tab")
                        putString("source", "tab")
                    } else this?.arguments?.apply {
                        putBoolean("IS_DEFAULT_TAB", isDefaultTab)
                        putString("SOURCE", "tab")
                        putString("source", "tab")
                    }
                }.also { EventReporter.record("path_kernel", "key_kernel", "click_act_festival") }
            }
            else -> null
        }
        // Indices with no branch above (2, or anything past 8) yield null, so nothing changes, not
        // even currentTab.
        target?.run {
            val lastTab = currentTab
            currentTab = index
            // currentTab is updated first so every cached fragment, not only the target, gets a
            // visibility callback matching the new tab.
            val it = fragmentMap.entries.iterator()
            while (it.hasNext()) {
                val (key, value) = it.next()
                when (value) {
                    is BaseMvpFragment<*> -> @Suppress("DEPRECATION") value.setUserVisibleHint(currentTab == key)
                    is BaseFragment -> value.onUserVisible(currentTab == key)
                }
            }
            showFragment(this)
            findViewById<HomeFloatView>(R.id.homeFloatView)?.setPage(index)
            // Passes the previous tab so the dialog queue can tell a real tab change from a
            // repeat.
            DialogQueueManager.showOnTabChange(this@HomeActivity, currentTab, lastTab)
        }
    }

    /**
     * Shows the fragment first, then syncs the bottom navigation selection.
     */
    private fun selectTab(index: Int) {
        showTabFragment(index)
        findViewById<BottomNavigationView>(R.id.bottom_navigation)?.setSelectedItem(index)
    }

    /**
     * Returns true only when the stored URL has a non-blank "params" query. Any other URL is still
     * consumed and cleared.
     */
    private fun handleDeepLink(intent: Intent?): Boolean {
        // The incoming URI is written to prefs first, so a URL saved there earlier is handled the
        // same way as one in this intent.
        storeDeepLinkUri(intent)
        val urlScheme = PrefsManager.getInstance().getString("APP_URL_SCHEME")
        ReaderEventTracker.getInstance().report("AppDeepLink", "parseUrl", "urlScheme= $urlScheme")
        if (StringUtil.isEmpty(urlScheme)) return false
        val uri = Uri.parse(urlScheme)
        var handled = false
        if (uri != null) {
            val params = uri.getQueryParameter("params")
            if (!StringUtil.isBlank(params)) {
                // Must run before the URL is dispatched. When the link targets a tab entrance,
                // initViews does not force the default tab.
                updateEntranceState(params!!)
                val deepUrl = WebUrlParser.appendUrlSource(params, WebUrlParser.getUrlSource(urlScheme))
                presenter?.showMessage(deepUrl)
                WebUrlParser.dispatchUrlQuietly(this, deepUrl)
                handleSourceFromUri(params, uri)
                findViewById<BottomNavigationView>(R.id.bottom_navigation)?.updateTabVisibility()
                handled = true
            }
            // 解析完毕后要清除
            PrefsManager.getInstance().putString("APP_URL_SCHEME", "")
        } else {
            TPLog.debug(TAG, "parseUrl uri： $uri")
        }
        return handled
    }

    override fun shouldClearSavedFragments(): Boolean = true

    /**
     * Picks a landing target for a campaign install. A special-range book id beats a regular one,
     * and an author id is only used when neither book id is positive.
     */
    private fun reportCampaignResult() {
        EventReporter.record( "path_camp_result",
            mapOf(
                "campaign" to CampaignConfig.getCampaignInfo(),
                "campaignBid" to CampaignConfig.getCampaignBookInfo(),
                "campaignListen" to CampaignConfig.getCampaignBookListen(),
                "campaignVideo" to CampaignConfig.getCampaignBookVideo(),
                "campaignAuthor" to CampaignConfig.getCampaignAuthorBook(),
                "campaignLang" to CampaignConfig.getLanguageCode(),
                "mediaSource" to  CampaignConfig.getMediaSource()
            )
        )
        var bid = CampaignConfig.getBookIdOutsideSpecialRange() ?: 0L
        val bid_special = CampaignConfig.getBookIdInSpecialRange() ?: 0L
        val authorId = CampaignConfig.getCampaignAuthorBookId() ?: 0L
        when {
            // Example: bid 0, bid_special 0, authorId 42 opens the author page for 42. With
            // authorId 0, the new-user landing is considered instead.
            bid <= 0 && bid_special <= 0 -> when {
                authorId > 0 -> {
                    WebUrlParser.dispatchUrlQuietly(
                        this,
                        "literature://author?result={\"authorid\":\"${authorId}\",\"from\":\"from_first_camp\"}"
                    )
                    EventReporter.record(
                        "path_new_interstitial",
                        mapOf(
                            "key_single_material" to "show",
                            "book_id" to authorId
                        )
                    )
                }
                // Requires an install version of at least 191, an English or Spanish UI and the
                // first active day. Otherwise nothing is opened.
                InstallVersionHelper.instance.getStoredInstallVersion() >= 191
                        && LanguageManager.isEnglishOrSpanish() && ActiveDayTracker.getDaysSinceFirstActive() == 1 -> {
                    EzBean.DIV_nobid_undertake_1218.trigger()
                    if (EzUtil.enableNoBidLanding) {
                        ActivityLauncher.startNoBidLanding(this, "new")
                    }
                }
            }
            else -> {
                // A special-range id opens the trailer or video entrance. A listen book opens the
                // listen entrance. Otherwise, when the new-camp check passes, the whole method
                // returns without opening or reporting anything.
                val entrance =  when {
                    bid_special > 0L -> {
                        if (with(Shorts) { bid_special.isSpecialId() }) "literature://entranceTrailer"
                        else "literature://entranceVideo"
                    }
                    CampaignConfig.getCampaignBookListen().isNotBlank() -> "literature://entranceListen"
                    else -> if (EzUtil.isNewCampEligible()) return
                    else "literature://entranceBookRead"
                }
                // Example: bid 100, bid_special 200 opens book 200, and 200 is also what gets
                // reported.
                if (bid_special > 0L) bid = bid_special
                WebUrlParser.dispatchUrlQuietly(
                    this,
                    "${entrance}?result={\"bookId\":\"${bid}\",\"ntu\":\"6108503001\",\"isAutoAddShelf\":true,\"from\":\"from_first_camp\"}"
                )
                EventReporter.record(
                    "path_new_interstitial",
                    mapOf(
                        "key_single_material" to "show",
                        "book_id" to bid
                    )
                )
            }
        }
    }

    private fun showNotiBonusTask() {
        // Loading stays visible until the task callback dismisses it.
        showLoading()
        val wm = WelfareManager
        wm.finishNotificationTask(this, wm.getNotificationDetail()?.extraNotiBonus) { dismissLoading() }

    }

    private fun scheduleIdleCleanup() {
        Looper.myQueue().addIdleHandler(IdleCleanupHandler)

    }

    /**
     * A single shared handler. Each scheduleIdleCleanup call queues it again, and returning false
     * removes it after each run.
     */
    private object IdleCleanupHandler : MessageQueue.IdleHandler {
        override fun queueIdle(): Boolean {
            AppStateCache.setExpansionPopupShowTimes(0)
            BadgeUtils.clearBadge()
            return false
        }
    }

    companion object {
        private const val TAG = "HomeActivity"
    }
}
