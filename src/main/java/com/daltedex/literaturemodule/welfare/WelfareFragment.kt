/*
 * Shows welfare modules in a RecyclerView under a banner header, with a title bar that fades in
 * and takes over the coin display as the list scrolls. initArguments sets the shared source and
 * single-page flag, and initViews sizes the header from the screen and status bar. initData
 * registers listeners with the user, coin, welfare and serial managers, and onDestroyView removes
 * them again. The list is built from WelfareManager's modules, and onToggleState either builds it
 * or shows the error page. Becoming visible reruns the one-shot checks: sign-in dialog, a pending
 * login task, a stored reward toast and the guide dialog.
 */
package com.daltedex.literaturemodule.welfare

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.appendDataLoadType
import com.daltedex.literaturemodule.aop.model.appendDefaultTab
import com.daltedex.literaturemodule.book.serial.OffsetListener
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.coin.listener.CoinActionListener
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.shorts.listener.ShortsScrollListener
import com.daltedex.literaturemodule.shorts.utils.ShortCityLinearLayoutManager
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.adapter.WelfareAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import com.daltedex.literaturemodule.welfare.bean.WelfareModuleEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadAppDelegate
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate
import com.daltedex.literaturemodule.welfare.dialog.CheckInDialog
import com.daltedex.literaturemodule.welfare.dialog.CheckInGuideTaskDialog
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener
import kotlin.math.roundToInt

class WelfareFragment :
    BaseMvpFragment<MvpBinder>(),
    MvpContract,
    PageListener,
    CoinActionListener,
    WelfareViewListener,
    ShortsScrollListener,
    WelfareAdapter.WelfareAdapterCallback,
    OffsetListener {

  companion object {

    /**
     * Lives in the companion, so every instance shares it. Only non-single-page instances set it
     * in initArguments, so a single-page instance reports whatever a tab instance last set, or
     * "reward".
     */
    var source = "reward"
      private set

    /** The source the tab's events and the check-in dialog report. */
    fun sourceName(): String = source

    fun getCheckInSource(): String = source

    /** The check-in dialog's source when the reader opens it. */
    fun getTag(): String = source
  }

  /**
   * The lazy adapter reads this on first use, so initArguments must set it before welfareAdapter
   * is first touched.
   */
  private var singlePage = false
  private var autoSigned = false
  private var linearLayoutManager: ShortCityLinearLayoutManager? = null
  /**
   * Limits the reading-module redraw in the user listener to at most once per list load;
   * loadWelfareData clears it.
   */
  private var extraShown = false
  /**
   * Set when login is started for the login task, so checkPendingTask retries the task once the
   * tab is visible again.
   */
  private var pendingTaskCheck = false
  private var headMode = true
  /**
   * Starts at 48dp. initViews sets it to the title bar height, then to the header height minus
   * that, which is the scroll distance over which the bar fades in.
   */
  private var scrollThreshold = DimenUtils.dpToPx(48).toFloat()
  private val welfareAdapter: WelfareAdapter by lazy { WelfareAdapter(this, singlePage) }
  private val errorFragment: ErrorFragment by lazy { ErrorFragment.newInstance(this) }

  override fun onScrollStateIdle() {
    welfareAdapter.refreshReadingView()
  }

  override fun onShowEmpty() = refreshItemOfType(1)

  fun onReadingBenefitsChanged() = refreshItemOfType(2)

  override fun onLoginRequest() = showLoading()

  override fun getPresenterClass(): Class<ModelBoundPresenter> {
    return ModelBoundPresenter::class.java
  }

  override fun getLayoutRes() = R.layout.frag_welfare_container

  /**
   * onProgress ignores its arguments, so this call only fills both coin labels with the current
   * balance.
   */
  override fun initData() {
    onProgress(0, 0)
    UserInfoManager.addListener(this) {
      // Redraws the reading module once readTime passes the TTS detail's extraBookInterval; an
      // already acquired benefit sets the flag without a redraw. Example: with interval 300,
      // readTime 301 redraws once, and later calls do nothing until the next load.
      setOnAgeChanged { readTime ->
        if (!extraShown) {
          val entity = WelfareManager.instance.getTtsAudioDetail()
          if (entity != null) {
            if (entity.isAcquired) {
              extraShown = true
            } else if (readTime > entity.extraBookInterval) {
              extraShown = true
              onReadingBenefitsChanged()
            }
          }
        }
      }
    }
    // Keep these four registrations in step with the removals in onDestroyView.
    BookCoinDelegate.registerListener(this, this)
    WelfareManager.instance.addListener(this, this)
    VirtualSerialManager.registerBookCallback(this, this)
    // With no cached modules, shows loading and fetches the center; otherwise it builds the
    // continue-reading task first and then the list.
    if (WelfareManager.instance.isModuleListEmpty()) onPageResumed()
    else WelfareManager.instance.createContinueReadingTask() { loadWelfareData() }
  }

  override fun initArguments(bundle: Bundle?) {
    singlePage = arguments?.getBoolean("KEY_SINGLE_PAGE") ?: false
    autoSigned = arguments?.getBoolean("KEY_AUTO_SIGNED") ?: false
    if (!singlePage) {
      // Example: SOURCE "source_cos" gives "push"; any other value, or none, gives "reward".
      source = if (arguments?.getString("SOURCE") == "source_cos") "push" else "reward"
    }
    val isDefaultTab = arguments?.getBoolean("IS_DEFAULT_TAB") ?: false
    val params = EventParams()
    params.appendDefaultTab(if (isDefaultTab) 1 else 0)
    params.appendDataLoadType("online")
    PageTracker.startPageTrack("reward", params)
  }

  override fun initViews() {
    val statusBarHeight = StatusBarUtil.getStatusBarHeight(requireContext())
    requireView().findViewById<ConstraintLayout>(R.id.titleBar).apply {
      setPadding(0, statusBarHeight, 0, 0)
      // The bar grows by the status bar height and pads its content below it, and that height
      // becomes the first part of scrollThreshold.
      layoutParams = layoutParams.apply { height = DimenUtils.dpToPx(48) + statusBarHeight }
      scrollThreshold = layoutParams.height.toFloat()
    }
    // mutate keeps this alpha change on this view's drawable alone; the bar starts fully
    // transparent and updateTitleAlpha fades it in.
    requireView().findViewById<ConstraintLayout>(R.id.titleBar).background.mutate().alpha = 0
    applyTitleMode(true)
    // Single-page mode adds a back button that finishes the activity and moves the title and
    // header coin groups to the end edge, with the icon before the coin.
    if (singlePage) {
      requireView().findViewById<AppCompatImageView>(R.id.titleBack).apply {
        visibility = View.VISIBLE
        setOnClickListener { activity?.finish() }
      }
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleIcon).apply {
        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
          startToStart = ConstraintLayout.LayoutParams.UNSET
          endToStart = requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleCoin).id
        }
      }
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleCoin).apply {
        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
          startToEnd = ConstraintLayout.LayoutParams.UNSET
          endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
      }
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.headTitle).apply {
        translationY = DimenUtils.dpToPx(29).toFloat()
      }
      requireView().findViewById<ImageView>(R.id.headIcon).apply {
        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
          startToStart = ConstraintLayout.LayoutParams.UNSET
          endToStart = requireView().findViewById<ManropeBoldTextView>(R.id.headCoin).id
        }
      }
      requireView().findViewById<ManropeBoldTextView>(R.id.headCoin).apply {
        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
          startToEnd = ConstraintLayout.LayoutParams.UNSET
          endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
      }
    }
    // Sizes come from the screen size's first element and the status bar. Example: 1080 with a
    // 72px status bar gives banner 480 and header (480-72)*0.6679+72 ≈ 344.5; with 55.5dp as
    // 166.5px, coinAreaTop is (344.5-72-166.5)*0.6316+72 ≈ 139.
    val bannerHeight = ScreenUtil.getScreenSize(requireActivity())[0]/2.25f
    val statusBarTop = statusBarHeight/1.0f
    val headerHeight = (bannerHeight-statusBarTop)*0.6679f+statusBarTop
    val coinAreaTop = (headerHeight-statusBarTop-DimenUtils.dpToPx(55.5f))*0.6316f+statusBarTop
    requireView().findViewById<ConstraintLayout>(R.id.headBanner).setPadding(0, statusBarHeight, 0, 0)
    requireView().findViewById<View>(R.id.headCoinArea).apply {
      layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
        // Single-page mode makes the coin area 32dp high, pins it to the end edge and drops it
        // 24dp lower; at density 3 the example gives 139+72 = 211.
        if (singlePage) {
          height = DimenUtils.dpToPx(32)
          topMargin = coinAreaTop.roundToInt() + DimenUtils.dpToPx(24)
          startToStart = ConstraintLayout.LayoutParams.UNSET
          endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        } else topMargin = coinAreaTop.roundToInt()
      }
    }
    requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
      // Depends on the title bar sizing above having stored the bar height here. Example: at
      // density 3 the bar is 144+72 = 216, so a 344.5 header leaves 128.5px for the full fade.
      scrollThreshold = headerHeight-scrollThreshold
      // Top padding equal to the header height starts the first module below the header.
      setPadding(0, headerHeight.roundToInt(), 0, 0)
      linearLayoutManager =
          ShortCityLinearLayoutManager(requireContext(), showListener = this@WelfareFragment)
      linearLayoutManager?.attachToRecyclerView(requireView().findViewById(R.id.recyclerView))
      adapter = welfareAdapter
      addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(
          recyclerView: RecyclerView,
          dx: Int,
          dy: Int
        ) = updateTitleAlpha(recyclerView.computeVerticalScrollOffset())
      })
    }
    // applyTitleMode turns clickability off while the title bar shows the coins, so taps do
    // nothing here then.
    requireView().findViewById<View>(R.id.headCoinArea).setOnClickListener(
        CoinAreaClickListener
    )
    if (singlePage) EventReporter.recordUsage("reward_page_show")
  }

  /**
   * Updates tracking and the status bar first, then runs the guarded one-shot checks in order;
   * hiding only pauses the adapter's views.
   */
  override fun onVisibilityChanged(visible: Boolean) {
    super.onVisibilityChanged(visible)
    setUserVisible(visible)
    if (visible) {
      ReadAppDelegate.instance.refreshTask()
      linearLayoutManager?.refresh()
      tryShowSignDialog()
      checkPendingTask()
      welfareAdapter.onResume()
      showPendingReward()
      WelfareManager.instance.refreshNewBook()
      showGuideDialogIfNeeded()
    } else welfareAdapter.pauseViews()
  }

  private var userVisible = false

  private fun setUserVisible(visible: Boolean) {
    // Read before it changes, so the coupon refresh fires only on a hidden-to-visible
    // transition.
    val wasVisible = userVisible
    userVisible = visible
    // Each visible call scrolls to the top if the list can still scroll up, so showing the tab
    // always starts at the header.
    if (visible && isAdded && !isHidden && requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .canScrollVertically(-1)
    ) {
      requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
    }
    if (visible) {
      if (singlePage) EventReporter.recordUsage("reward_page_show")
      else EventReporter.reportPath(
          "path_kernel", mapOf("key_kernel" to "show_reward", "source" to source)
      )
      activity?.let {
        if (headMode) StatusBarUtil.setDarkMode(it) else StatusBarUtil.setLightMode(it)
      }
      if (!wasVisible) CouponDelegate.refreshStaleData()
    }
  }

  override fun onDismissDialog() = refreshItemOfType(1)

  override fun onDestroyView() {
    super.onDestroyView()
    UserInfoManager.removeListener(this)
    BookCoinDelegate.unregisterListener(this)
    WelfareManager.instance.removeListener(this)
    VirtualSerialManager.unregisterBookCallback(this)
  }

  override fun onRefresh() = refreshItemOfType(1)

  override fun onRewardRefresh() {
    // Acts only on the first task of the login task group; with no group, task or context, nothing
    // happens.
    WelfareManager.instance.getLoginTask()?.tasks?.firstOrNull()?.apply {
      context?.let { cxt ->
        if (isAcquired) {
          ToastUtils.showStyledToast(cxt, ResUtils.getString2(R.string.joy_welfare_041))
        } else if (Account2.isLoggedIn()) {
          taskId?.let { taskId ->
            showLoading()
            WelfareManager.instance.doTask(taskId, successCallback = {
              dismissLoading()
              EventReporter.reportPath(
                  "rewards_login_task", mapOf(
                                              "status" to "success",
                                              "member" to VipDelegate.instance.getVipStatus(),
                                              "member_coins" to
                                                  VipDelegate.instance.getVipBookCoinsCount()
                                             )
              )
              ToastUtils.showWelfareRewardToast(cxt, it.rewardNum)
            }, failureCallback = {
              dismissLoading()
              when (it) {
                // These codes mean the reward was already taken, so finishedNum is set to limitNum
                // to mark the task finished locally.
                WelfareErrorCode.REWARD_DONE, WelfareErrorCode.ALREADY_DONE -> {
                  finishedNum = limitNum
                  ToastUtils.showStyledToast(cxt, ResUtils.getString2(R.string.joy_welfare_041))
                }
                else -> {
                  ToastUtils.showStyledToast(cxt, ResUtils.getString2(R.string.joy_welfare_032))
                }
              }
            })
          }
        } else {
          // Not logged in: the attempt is remembered and login opens, and checkPendingTask retries
          // when the tab is next visible with modules loaded.
          pendingTaskCheck = true
          ActivityLauncher.startLogin(cxt, "reward")
        }
      }
    }
  }

  override fun onTaskComplete() = dismissLoading()

  override fun onPageResumed() {
    onLoginRequest()
    requireView().findViewById<FrameLayout>(R.id.errorView).visibility = View.GONE
    WelfareManager.instance.fetchWelfareCenter()
  }

  // Refreshes the last item of the given module type.
  private fun refreshItemOfType(type: Int) {
    // Picks the last matching row and redraws nothing if none matches. Example: types [0,1,3,2,99]
    // with type 2 redraws index 3.
    welfareAdapter.data.withIndex()
        .lastOrNull { it.value.type == type }
        ?.let { welfareAdapter.notifyItemChanged(it.index) }
  }

  override fun onProgress(first: Int, second: Int) {
    BookCoinDelegate.getBalance().toString().let {
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleCoin).text = it
      requireView().findViewById<ManropeBoldTextView>(R.id.headCoin).text = it
    }
  }

  override fun onToggleState(success: Boolean) {
    // Success builds the continue-reading task and then the list; failure swaps in the error page.
    if (success) WelfareManager.instance.createContinueReadingTask { loadWelfareData() }
    else showErrorView()
  }

  override fun onOffsetChanged(offset: Long) = onReadingBenefitsChanged()

  /**
   * An out-of-range position, or a type outside 1 to 3, allows the scroll. Type 2 defers to
   * whether the adapter shows that reading child, and types 1 and 3 refresh their view first.
   */
  override fun shouldScrollToPage(position: Int, childPosition: Int): Boolean {
    return welfareAdapter.data.getOrNull(position)?.let {
      when (it.type) {
        2 -> welfareAdapter.isReadingItemShown(childPosition)
        1 -> { welfareAdapter.refreshSpecialView(); true }
        3 -> { welfareAdapter.refreshOnceView(); true }
        else -> true
      }
    } ?: true
  }

  // Fades the title bar in as the list scrolls past the header.
  private fun updateTitleAlpha(offset: Int) {
    // Clamped to 0..1. Example: threshold 128.5 and offset 64 give about 0.5 and alpha 127; from
    // offset 115.65 (0.9), title mode takes over.
    val progress = (offset / scrollThreshold).coerceAtLeast(0f).coerceAtMost(1f)
    requireView().findViewById<ConstraintLayout>(R.id.titleBar).background.mutate().alpha =
        (255 * progress).toInt()
    if (progress < 0.9f) {
      if (!headMode) applyTitleMode(true)
    } else if (headMode) applyTitleMode(false)
  }

  override fun onCoinRefresh() {
  }

  /**
   * Header mode sets a dark status bar, a white back icon, hidden title coins and a clickable coin
   * area; title mode reverses each. headMode is saved for setUserVisible and updateTitleAlpha.
   */
  private fun applyTitleMode(head: Boolean) {
    if (head) {
      activity?.let { StatusBarUtil.setDarkMode(it) }
      if (singlePage) {
        requireView().findViewById<AppCompatImageView>(R.id.titleBack)
            .setImageResource(com.daltedex.library.R.drawable.ic_novel_back_white)
      }
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleIcon).visibility = View.GONE
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleCoin).visibility = View.GONE
    } else {
      activity?.let { StatusBarUtil.setLightMode(it) }
      if (singlePage) {
        requireView().findViewById<AppCompatImageView>(R.id.titleBack)
            .setImageResource(com.daltedex.library.R.drawable.ic_novel_back)
      }
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleIcon).visibility = View.VISIBLE
      requireView().findViewById<ManropeSemiBoldTextView>(R.id.titleCoin).visibility = View.VISIBLE
    }
    headMode = head
    requireView().findViewById<View>(R.id.headCoinArea).isClickable = head
  }

  private fun showGuideDialogIfNeeded() {
    // hasLoaded is cleared before showing, so the guide appears once per load. While the fragment
    // is not added, the flag stays set for a later show.
    if (WelfareManager.instance.hasLoaded && isAdded) {
      WelfareManager.instance.hasLoaded = false
      CheckInGuideTaskDialog.show(childFragmentManager)
    }
  }

  private fun tryShowSignDialog() {
    // Runs only while visible, and uses the activity's fragment manager rather than this
    // fragment's child manager.
    if (isFragmentVisible()) activity?.let { it.supportFragmentManager?.let { fragmentManager -> showSignDialog(fragmentManager) } }
  }

  private fun loadWelfareData() {
    PageTracker.endPageTrack("reward")
    dismissLoading()
    requireView().findViewById<FrameLayout>(R.id.errorView).visibility = View.GONE
    val list = mutableListOf<WelfareModuleEntity>()
    // Rows are typed by slot: 0 for sign, 1 for special benefits or else group 1, 3 for the
    // once-task entry, 2 for reading benefits, and 99 always last. Missing modules are skipped.
    WelfareManager.instance.getSignModule()?.apply {
      type = 0
      list.add(this)
    }
    (WelfareManager.instance.getSpecialBenefitsModule() ?: WelfareManager.instance.getGroup1Module())?.apply {
      type = 1
      list.add(this)
    }
    val welfareModuleEntity = WelfareModuleEntity()
    welfareModuleEntity.type = 3
    // Users active for more than the configured days get the once-task module after the reading module.
    val discoverDays = EzUtil.instance.adjustOnceTaskOrderDays
    // A day count of zero or less turns the reorder off. Example: with 7 days configured, 10
    // active days give 0,1,2,3,99, while 5 give 0,1,3,2,99.
    val isAdjusted = discoverDays > 0 && ActiveDayTracker.getActiveDays() > discoverDays
    if (!isAdjusted) list.add(welfareModuleEntity)
    WelfareManager.instance.getReadingBenefitsModule()?.apply {
      type = 2
      list.add(this)
    }
    if (isAdjusted) list.add(welfareModuleEntity)
    // Lets the user listener redraw the reading module once more for the new list.
    extraShown = false
    list.add(WelfareModuleEntity().apply { type = 99 })
    linearLayoutManager?.reset()
    welfareAdapter.setNewData(list)
    // Rerun now because checkPendingTask waits for loaded modules, and the sign dialog needs
    // today's sign-in result.
    tryShowSignDialog()
    checkPendingTask()
  }

  private fun showErrorView() {
    dismissLoading()
    requireView().findViewById<FrameLayout>(R.id.errorView).visibility = View.VISIBLE
    FragmentUtils.replaceFragment(
        childFragmentManager, R.id.errorView, errorFragment
    )
  }

  private fun showPendingReward() {
    WelfareManager.instance.welfareCount?.let {
      context?.let { ctx -> ToastUtils.showWelfareRewardToast(ctx, it) }
      WelfareManager.instance.welfareCount = null
    }
  }

  private fun checkPendingTask() {
    if (isFragmentVisible() && pendingTaskCheck && !WelfareManager.instance.isModuleListEmpty()) {
      // The flag is cleared before the login check, so a user who stayed logged out is not sent to
      // login again from here.
      pendingTaskCheck = false
      if (!Account2.isLoggedIn()) return
      // With no login task group, shows the same toast as an already acquired task; with no
      // context, returns silently.
      WelfareManager.instance.getLoginTask()?.let { onRewardRefresh() } ?:
          ToastUtils.showStyledToast(context ?: return, ResUtils.getString2(R.string.joy_welfare_041))
    }
  }

  private fun showSignDialog(fragmentManager: FragmentManager) {
    val result = WelfareManager.instance.getTodaySignIn()
    // hasSignIn 0 opens the check-in dialog with the sign module's signIns. A null result or any
    // other value falls through to the half-reward check.
    if (result != null && result.hasSignIn == 0) {
      WelfareManager.instance.getSignModule()?.signIns?.let {
        CheckInDialog.showWithAutoCheckIn(
            fragmentManager, source, if (singlePage) "reward_page" else "reward_tab", autoSigned,
            it.toList()
        ) {
          welfareAdapter.handleOnceClick(7)
        }
      }
    } else if (WelfareRewardDelegate.instance.isGroup3HalfRewardClaimed()) {
      // On success, sets group3TodayHalfRewardStatus to 2 and shows the half-reward toast; the
      // failure callback does nothing.
      WelfareManager.instance.doReadingTask("", 0, {
        WelfareRewardDelegate.instance.getSignV2Info()?.group3TodayHalfRewardStatus = 2
        ToastUtils.showHeyBeautyRewardToast(
            context, getString(R.string.joy_tasks_004), it.signHalfRewardNum, 0L
        )
      }, {}, true)
    }
  }
}
