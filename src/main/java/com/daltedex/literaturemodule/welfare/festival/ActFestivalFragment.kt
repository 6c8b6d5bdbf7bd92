/*
 * Drives a festival event page with a spin-to-win draw that costs turkeys, in-app purchase packs
 * that add turkeys, and a list of won rewards. ActFestivalDelegate holds the fetched event data;
 * each successful fetch goes through loadCallback into refreshData, which reports analytics,
 * auto-claims a claimable big-coin reward and rebinds the draw view, the SKU list and the reward
 * list. A purchase runs through startSkuPurchase, the JLPurchaseModel callback and grantPurchase,
 * which confirms with the backend, adds turkeys locally and can start a draw. The isDrawing flag
 * is shared by the draw, click and reward handlers, and blocks input from the draw request until
 * the draw view reports the spin has ended.
 */
package com.daltedex.literaturemodule.welfare.festival

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.AccountListener
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.jlpurchase.model.PurchaseUserBalance
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils as ToastHelper
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.SmartTitleBar
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener
import com.daltedex.literaturemodule.welfare.festival.adapter.ActFestivalRewardAdapter
import com.daltedex.literaturemodule.welfare.festival.adapter.ActFestivalSkuAdapter
import com.daltedex.literaturemodule.welfare.festival.dialog.ActFestivalPayDialog
import com.daltedex.literaturemodule.welfare.view.FestivalDrawView
import com.daltedex.library.core2.ActivityStack
import app.util.dimen.DimenUtils
import app.util.json.DrawableUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 节日活动（火鸡抽奖）页面 Fragment
 */
class ActFestivalFragment : BaseMvpFragment<MvpBinder>(), MvpContract, PageListener,
    View.OnClickListener, WelfareViewListener {

    /** 转盘是否正在转动 */
    private var isDrawing = false

    /** 商品 SKU 适配器 */
    private var skuAdapter: ActFestivalSkuAdapter? = null

    /** 支付模型 */
    private var purchaseModel: JLPurchaseModel? = null
    /**
     * 支付成功回调（onPurchaseSuccess）中优先匹配的 SKU 商品。
     */
    private var selectedSku: JLPurchaseSkuBookCoins? = null

    /**
     * Created lazily so one instance is reused each time a failed load shows the error page, and
     * later removed again by onPageResumed.
     */
    private val errorFragment: ErrorFragment by lazy { ErrorFragment.newInstance(this) }

    private var actType: String = "newyear"
    private var canShowCouponDialog = true
    private var source: String = ""

    /**
     * Shared completion handler for every fetchActFestival call. It always dismisses loading, so
     * callers that showed loading rely on it to hide it again.
     */
    private val loadCallback: (Boolean) -> Unit = { success ->
        dismissLoading()
        if (success) {
            // Success hides the error container and rebuilds the whole page from the delegate's
            // current data.
            requireView().findViewById<FrameLayout>(R.id.errorContainer).visibility = View.GONE
            refreshData()
        } else {
            // Failure shows the container and places the lazily created ErrorFragment in it. Its
            // retry comes back through onShowError.
            requireView().findViewById<FrameLayout>(R.id.errorContainer).visibility = View.VISIBLE
            FragmentUtils.replaceFragment(childFragmentManager, R.id.errorContainer, errorFragment)
        }
    }

    // ==================== Account Listener ====================

    /** 账号变化监听器：重新拉取活动数据 */
    private val accountListener: AccountListener = object : AccountListener() {
        // Both logout and any status change refetch, so the page never shows data bound to the
        // previous account state.
        override fun onLogout() {
            ActFestivalDelegate.fetchActFestival(this@ActFestivalFragment, loadCallback)
        }

        override fun onStatusChanged(status: Int) {
            ActFestivalDelegate.fetchActFestival(this@ActFestivalFragment, loadCallback)
        }
    }

    /**
     * The adapter may hand back a null item; nulls are dropped before handleRewardClick.
     */
    private val rewardAdapter: ActFestivalRewardAdapter by lazy {
        ActFestivalRewardAdapter { item -> item?.let { handleRewardClick(it) } }
    }

    /**
     * Runs on every refreshData. It claims the first reward whose bigCoinsStatus is 200, and
     * nothing if the event is invalid or no such reward exists. A successful claim refetches,
     * which calls this again, so the loop ends only once the fetched list has no reward with that
     * status.
     */
    private fun autoClaimBigCoins() {
        if (ActFestivalDelegate.isActValid) {
            ActFestivalDelegate.thanksGiving?.let {
                val rewardItem =
                    it.rewardList?.find { it.bigCoinsStatus == 200 }
                if (rewardItem != null)
                    claimBigCoins(rewardItem)
            }

        }
    }

    /**
     * Builds the purchase model once and keeps it for the fragment's life. Later calls only repeat
     * the tracking setup.
     */
    private fun initPurchase(isInit: Boolean) {
        if (null == purchaseModel) {
            purchaseModel = JLPurchaseModel(
                actType,
                object : JLPurchaseModel.PurchaseCallback {
                    override fun onServiceUnavailable() {
                        ToastHelper.showToast(ResUtils.getString2(R.string.joy_coin_018))
                    }

                    override fun onPurchaseCancelled(sku: String?) {
                        ToastHelper.showToast(ResUtils.getString2(R.string.joy_coin_019))
                    }

                    override fun onPurchaseSuccess(
                        sku: String?,
                        token: String?,
                        orderId: String?
                    ) {
                        // TextUtils.equals treats two nulls as equal, so a null sku with no
                        // recorded selection gives a null finalSku. A mismatch is looked up by id,
                        // with a null sku looked up as an empty id.
                        val finalSku = if (TextUtils.equals(sku, selectedSku?.skuId)) {
                            // 优先使用记录的 selectedSku
                            selectedSku
                        } else {
                            // 回调 SKU 与记录不一致时，通过 ID 查找
                            JLBillingDataHandler.getInstance().findSkuById(sku ?: "")
                        }

                        // The raw callback sku is passed along as well, because grantPurchase
                        // returns early when it is null.
                        grantPurchase(sku, token, orderId, finalSku)
                    }

                    override fun onPurchaseFailed(sku: String?, responseCode: BillingResponseCode) {
                        ToastHelper.showToast(ResUtils.getString2(R.string.joy_coin_017))
                    }
                })
            // Source info is set only when the model is created.
            purchaseModel?.setSourceInfo(actType, 0, 0)
        }
        // Only the first call from initData stops billing listening, and only when the billing
        // handler already reports SKUs of the type. Calls from startSkuPurchase pass false and
        // leave listening as it is.
        if (isInit && JLBillingDataHandler.getInstance().hasSkuOfType()) {
            purchaseModel?.stopBillingListening()
        }
        // Runs on every call, including each purchase start, so the tracker's extra params are
        // reset before each billing flow.
        SubscriptionTracker.setExtraParams(mapOf("type3" to 0))
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_act_festival
    }

    /**
     * Loading is shown before the fetch because loadCallback dismisses it. The purchase model is
     * prepared first so SKU clicks after the first refresh find it in place.
     */
    override fun initData() {
        showLoading()
        initPurchase(true)
        WelfareManager.addListener(this, this)
        ActFestivalDelegate.fetchActFestival(this, loadCallback)
        // Registered here and removed in onDestroyView, so account changes refetch only while this
        // fragment is alive.
        Account2.addListener(accountListener)
    }

    override fun initViews() {
        super.initViews()
        activity?.let { StatusBarUtil.applyStatusBarStyle(it) }
        // A missing argument becomes an empty string, which is what the analytics "source" field
        // then carries.
        source = arguments?.getString("source") ?: ""
        requireView().findViewById<SmartTitleBar>(R.id.smartTitleBar).run {
            initTitleBar(this@ActFestivalFragment)
            setScrollChange(requireView().findViewById<NestedScrollView>(R.id.scrollView))
            // The title bar reports whether it is in its normal state as the page scrolls. The
            // rules label and its icon are recolored together: white when normal, light grey
            // otherwise.
            setTitleBarCallback { ifNormal ->
                val textColor = if (ifNormal) "#FFFFFF" else "#D0D0D0"
                val textColorInt = Color.parseColor(textColor)
                requireView().findViewById<ManropeMediumTextView>(R.id.tvRules).setTextColor(textColorInt)
                val drawableRes = R.drawable.act_thanksgiving_page_rules
                // A null tinted drawable leaves the current icon in place, while the text color
                // still changes.
                getTintedDrawable(textColorInt, drawableRes)?.let {
                    requireView().findViewById<ManropeMediumTextView>(R.id.tvRules).setCompoundDrawables(it, null, null, null)
                }
            }
            // The back icon only makes sense when the host is ActFestivalActivity, matching the
            // back click that only finishes that activity.
            if (activity !is ActFestivalActivity) {
                hideBackIcon()
            }
        }
        requireView().findViewById<ManropeMediumTextView>(R.id.tvRules).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_lucky_draw_title).setOnClickListener(this)
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so bounds are set to its minimum
     * size here; without this the icon would have zero size.
     */
    private fun getTintedDrawable(color: Int, resId: Int): Drawable? {
        val drawable = DrawableUtil.tintDrawable(ResUtils.getDrawableFromContext(requireContext(), resId), color)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        return drawable
    }

    /**
     * 执行抽奖转盘动画
     * 发送抽奖请求，在回调中根据服务端返回的结果直接驱动转盘动画
     * isForce 为 true 时先将抽奖区域滚动到可见位置
     */
    private fun playLuckyDraw(isForce: Boolean = false) {
        // A second call while a spin is running is ignored. The flag is cleared on a failed
        // request here, or by the draw view's end callback in setupLuckyDraw.
        if (isDrawing) return
        val thanksGiving = ActFestivalDelegate.thanksGiving
        if (thanksGiving != null) {
            // The scroll happens even when the user has no turkeys, so the draw area and the
            // resulting toast are in view together.
            if (isForce) {
                // 确保抽奖区域滚动到可见位置
                requireView().findViewById<NestedScrollView>(R.id.scrollView).post {
                    val rewardTop = requireView().findViewById<ConstraintLayout>(R.id.cl_lucky_draw_container).top
                    val topMargin = DimenUtils.dpToPx(120)
                    requireView().findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, rewardTop - topMargin)
                }
            }
            // Each draw needs at least one turkey; with zero, only a toast is shown and isDrawing
            // stays false.
            if (thanksGiving.turkeyNum > 0) {
                isDrawing = true
                ActFestivalDelegate.drawActFestival { result ->
                    if (null != result) {
                        // The server result drives the spin animation directly. isDrawing stays
                        // true until the view reports type 1.
                        requireView().findViewById<FestivalDrawView>(R.id.view_lucky_draw).onDrawResult(result)
                    } else {
                        isDrawing = false
                        ToastUtils.showStyledToast(requireContext(), ResUtils.getString2(R.string.joy_coin_007))
                    }
                }
            } else {
                ToastUtils.showStyledToast(requireContext(), ResUtils.getString2(R.string.joy_act_thanksgiving_025))
            }
        }
    }

    /**
     * Retry from the error page. The same loadCallback hides the error container again on success.
     */
    override fun onShowError() {
        ActFestivalDelegate.fetchActFestival(this, loadCallback)
    }

    /**
     * Last visibility seen by onUserVisibleChanged; it starts false, so the first visible call
     * counts as a change.
     */
    private var userVisible = false

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        onUserVisibleChanged(visible)
    }

    private fun onUserVisibleChanged(isNormalState: Boolean) {
        // Visibility is read before it is updated. The refetch then runs only on a
        // hidden-to-visible change, not on every call.
        val wasVisible = userVisible
        userVisible = isNormalState
        if (isNormalState && !wasVisible) {
            // Page becoming visible: update status bar
            activity?.let { StatusBarUtil.applyStatusBarStyle(it) }
            ActFestivalDelegate.fetchActFestival(this, loadCallback)
        }
        
        // Scroll back to top when visible
        if (isNormalState && isAdded && !isHidden) {
            val scrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)
            if (scrollView.canScrollVertically(-1)) {
                scrollView.scrollTo(0, 0)
            }
        }
    }

    /**
     * Clears any error page and shows loading before refetching; loadCallback dismisses it and
     * puts the error page back if the fetch fails.
     */
    override fun onPageResumed() {
        FragmentUtils.removeFragment(childFragmentManager, R.id.errorContainer, errorFragment)
        showLoading()
        ActFestivalDelegate.fetchActFestival(this, loadCallback)
    }

    /**
     * Pairs with WelfareManager.addListener in initData. Account2 is removed earlier, in
     * onDestroyView.
     */
    override fun onDestroy() {
        WelfareManager.removeListener(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Account2.removeListener(accountListener)
    }

    // ────── Purchase Methods ──────

    /**
     * Verify purchase with backend and credit rewards.
     * Called from onPurchaseSuccess callback after billing completes.
     */
    private fun grantPurchase(sku: String?, token: String?, orderId: String?, finalSku: JLPurchaseSkuBookCoins?) {
        // A null sku ends the flow with no backend call and no toast.
        sku ?: return
        // Falls back to the recorded selection when neither the callback match nor the id lookup
        // found a SKU.
        val purchaseSku = finalSku ?: selectedSku
        // The index refers to the same getExtraCoins list that setupSkuList binds, so its position
        // selects the matching entry of skuTurkeyNumList. For example, the second pack gives index
        // 1 and, with [1, 3, 5], three turkeys. An unknown SKU gives -1, getOrNull returns null
        // and the bonus is 0.
        var skuIndex = JLBillingDataHandler.getInstance().getExtraCoins().indexOfFirst { it.skuId == purchaseSku?.skuId }
        var addTurkey = ActFestivalDelegate.thanksGiving?.skuTurkeyNumList?.getOrNull(skuIndex) ?: 0
        // Reward amount shown in the pay dialog; 0 when no SKU was resolved.
        val money = purchaseSku?.allRewardCount ?: 0
        purchaseModel?.requestSkuBookCoins(
            0,
            sku,
            0,
            orderId,
            token,
            actType,
            finalSku,
            null,
            extra = ActFestivalDelegate.getThanksPurchaseId(skuIndex)
        ) { isSuccess, _, _, _, _, balance: Int?, purchaseUserBalance: PurchaseUserBalance? ->
            if (isSuccess) {
                // The turkey count is raised locally, e.g. 2 + 3 = 5, so refreshData below shows
                // the new count without waiting for a refetch.
                val turkeyNum = (ActFestivalDelegate.thanksGiving?.turkeyNum ?: 0) + addTurkey
                ActFestivalDelegate.thanksGiving?.turkeyNum = turkeyNum
                // A missing balance from the backend keeps the current balance, which is then
                // pushed back through updateBalance.
                val newBalance = balance ?: BookCoinDelegate.getBalance()
                BookCoinDelegate.updateBalance(newBalance, 1)
                // The refresh event is delayed by 500 ms on the main dispatcher; lifecycleScope
                // cancels it if the fragment is destroyed first.
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(500)
                    RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
                }
                refreshData()
                // If the dialog answers true, a draw starts at once, after scrolling the draw area
                // into view.
                ActFestivalPayDialog.show(childFragmentManager, sku, money, addTurkey) {
                    if (it) {
                        playLuckyDraw(true)
                    }
                }
            } else {
                ToastHelper.showToast(ResUtils.getString2(R.string.joy_coin_017))
            }
        }
    }

    /**
     * Start purchase flow: check network, check GP service, launch billing.
     */
    private fun startSkuPurchase(skuBookCoins: JLPurchaseSkuBookCoins) {
        // Ensures the purchase model exists without stopping billing listening, since false is
        // passed.
        initPurchase(false)
        val skuId = skuBookCoins.skuId
        val actType = actType
        val JLBillingDataHandler = JLBillingDataHandler.getInstance()
        val skuDetails = JLBillingDataHandler.getSkuDetails(skuId ?: "")
        // The offer token is read before the network check so every tracking branch below logs it,
        // even on a network error.
        val offerToken = JLBillingDataHandler.getSubscriptionOfferToken(skuDetails)
        if (NetworkUtils.checkNetworkAvailable()) {
            val isBillingUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            // Unavailable billing and missing SKU details share one toast but are logged under
            // different event names.
            if (skuDetails == null || isBillingUnavailable) {
                SubscriptionTracker.logSubscriptionPage(
                    if (isBillingUnavailable) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty",
                    actType,
                    skuId,
                    impId = offerToken,
                    price = 0,
                    quantity = 0,
                    discountStatus = skuBookCoins.discountStatus,
                    bonusBookCoin = skuBookCoins.bonusAmount ?: 0
                )
                ToastHelper.showToast(ResUtils.getString2(R.string.joy_coin_018))
            }
            // Only here is a billing flow launched; a null skuDetails never reaches
            // launchPurchase.
            if (skuDetails != null) {
                SubscriptionTracker.logSubscriptionPage(
                    "gp_purchase_click",
                    actType,
                    skuId,
                    impId = offerToken,
                    price = 0,
                    quantity = 0,
                    discountStatus = skuBookCoins.discountStatus,
                    bonusBookCoin = skuBookCoins.bonusAmount ?: 0
                )
                purchaseModel?.launchPurchase(
                    activity,
                    skuDetails,
                    skuDetails.productType,
                    offerToken,
                    null,
                    0,
                    0,
                    discountType = skuBookCoins.discountStatus,
                    price = skuBookCoins.bonusAmount,
                    purchaseType = 0)
            }
        } else {
            SubscriptionTracker.logSubscriptionPage(
                "gp_purchase_click_net_error",
                actType,
                skuId,
                impId = offerToken,
                price = 0,
                quantity = 0,
                discountStatus = skuBookCoins.discountStatus,
                bonusBookCoin = skuBookCoins.bonusAmount ?: 0
            )
            ToastHelper.showToast(ResUtils.getString2(R.string.joy_coin_007))
        }
    }

    /**
     * 刷新页面数据
     */
    private fun refreshData() {
        // Order matters: the page view is reported with the data as fetched, before
        // autoClaimBigCoins may start a claim and a second refresh.
        reportPageShow()
        autoClaimBigCoins()
        setupSkuList()
        setupLuckyDraw()
        updateRewardList()
    }

    /**
     * All clicks are dropped while a spin runs. DoubleClickChecker then drops repeat taps on the
     * same view within 1000 ms.
     */
    override fun onClick(v: View) {
        if (isDrawing) return
        if (DoubleClickChecker.isDoubleClick(1000, v)) return
        when (v.id) {
            // Only finishes when hosted by ActFestivalActivity; elsewhere the click is reported
            // and nothing else happens.
            R.id.stbBack -> {
                reportRewardClick("back")
                (activity as? ActFestivalActivity)?.finish()
            }
            R.id.tvRules -> {
                reportRewardClick("rule")
                showRuleDialog()
            }
            R.id.ll_lucky_draw_title -> {
                reportRewardClick("draw_rule")
                showDrawRuleDialog()
            }
        }
    }

    /**
     * 设置转盘数据
     */
    private fun setupLuckyDraw() {
        // Rebinds the draw view on every refresh, so the callback below always sees the latest
        // turkey count and table.
        ActFestivalDelegate.thanksGiving?.let {
            val turkeyNum = it.turkeyNum
            requireView().findViewById<FestivalDrawView>(R.id.view_lucky_draw).bindDrawItems(turkeyNum, it.drawTable) { type ->
                // 0：点击抽奖；1：抽奖结束，重置转盘并刷新数据
                if (type == 0) {
                    reportRewardClick("draw")
                    playLuckyDraw()
                } else if (type == 1) {
                    // This is where isDrawing is cleared after a successful spin. The refetch then
                    // rebinds the wheel with the server's new turkey count.
                    isDrawing = false
                    requireView().findViewById<FestivalDrawView>(R.id.view_lucky_draw).reset()
                    ActFestivalDelegate.fetchActFestival(this, loadCallback)
                }
            }
            requireView().findViewById<ManropeRegularTextView>(R.id.tv_draw_turkey).text = ResUtils.formatString(R.string.joy_act_thanksgiving_012, turkeyNum)
        }
    }

    /**
     * 更新奖励物品列表
     */
    private fun updateRewardList() {
        // A null or empty list shows the placeholder and hides the list.
        val rewardList = ActFestivalDelegate.thanksGiving?.rewardList
        if (rewardList.isNullOrEmpty()) {
            view?.findViewById<LinearLayout>(R.id.ll_no_reward)?.visibility = View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.rv_rewards)?.visibility = View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.ll_no_reward)?.visibility = View.GONE
            view?.findViewById<RecyclerView>(R.id.rv_rewards)?.visibility = View.VISIBLE
            // The layout manager and adapter are set again on every refresh; the lazy adapter
            // instance itself is reused.
            view?.findViewById<RecyclerView>(R.id.rv_rewards)?.let {
                it.layoutManager = LinearLayoutManager(context)
                it.adapter = rewardAdapter
            }
            rewardAdapter.setNewData(rewardList)
        }
    }

    /**
     * 设置商品 SKU 列表
     */
    private fun setupSkuList() {
        // A new adapter is built on every refresh, so click listeners from earlier refreshes are
        // dropped with it.
        skuAdapter = ActFestivalSkuAdapter(R.layout.item_act_festival_sku)
        skuAdapter?.setOnSkuClickListener { _, item ->
            item?.let {
                reportRewardClick("sku", it.skuId)
                startSkuPurchase(it)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_skus).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = skuAdapter
        }
        // This list order is the one grantPurchase relies on when turning a SKU into a turkey
        // bonus index.
        skuAdapter?.setNewData(JLBillingDataHandler.getInstance().getExtraCoins())
    }

    /**
     * 显示抽奖规则弹窗
     */
    private fun showDrawRuleDialog() {
        // Both rule dialogs share one title resource, and this one shares three body strings with
        // the event rules dialog.
        val content = arrayListOf(
            ResUtils.getString2(R.string.joy_act_thanksgiving_013),
            ResUtils.getString2(R.string.joy_act_thanksgiving_014),
            ResUtils.getString2(R.string.joy_act_thanksgiving_015),
            ResUtils.getString2(R.string.joy_act_thanksgiving_016)
        )
        WelfareTipsDialog.show(childFragmentManager, ResUtils.getString2(R.string.joy_welfare_066), content)
    }

    /**
     * 显示活动规则弹窗
     */
    private fun showRuleDialog() {
        val content = arrayListOf(
            ResUtils.getString2(R.string.joy_act_thanksgiving_030),
            ResUtils.getString2(R.string.joy_act_thanksgiving_031),
            ResUtils.getString2(R.string.joy_act_thanksgiving_032),
            ResUtils.getString2(R.string.joy_act_thanksgiving_013),
            ResUtils.getString2(R.string.joy_act_thanksgiving_014),
            ResUtils.getString2(R.string.joy_act_thanksgiving_015)
        )
        WelfareTipsDialog.show(childFragmentManager, ResUtils.getString2(R.string.joy_welfare_066), content)
    }

    // ==================== Reward Business Logic ====================

    /**
     * 处理奖励物品点击
     * 根据奖励类型弹出对应的功能弹窗，复用 BookCoinPayDialog + CouponDelegate + UnlockTicketDelegate
     */
    private fun handleRewardClick(item: WelfareActFestivalRewardItem) {
        // Reward taps are ignored during a spin, like every other click.
        if (isDrawing) return
        reportRewardClick("reward", reward = item)
        when (item.type) {
            "big_coins" -> {
                if (item.bigCoinsStatus == 200) {
                    // 状态 200：可领取 -> 调用领取接口
                    claimBigCoins(item)
                } else {
                    // 其他状态：跳转首页并提示剩余章节数
                    ActivityLauncher.openHomeTabSlide(1)
                    // Chapters still needed, e.g. a limit of 10 with 4 finished gives 6, shown
                    // with the reward's amount.
                    val count = item.bigCoinsChapterLimitNum - item.bigCoinsChapterFinishNum
                    // The toast is shown on the home activity found in the activity stack; if none
                    // is found, no toast appears.
                    ActivityStack.getInstance().findActivity(Class.forName("com.daltedex.smartdialer.home.HomeActivity"))?.let { activity ->
                        ToastUtils.showStyledToast(activity, ResUtils.formatString(R.string.joy_act_thanksgiving_027, count, item.num))
                    }
                    // The page closes only when it is its own activity; when embedded, the home
                    // tab switch alone applies.
                    finishHostActivity()
                }
            }
            "unlock_coupon" -> {
                // 免章券（复用 UnlockTicketDelegate）
                UnlockTicketDelegate.onStoreEntered()
            }
            "coupon" -> {
                // 书券 -> 选中书券并弹出 BookCoinPayDialog
                CouponDelegate.selectCoupon(item.couponId)
                // Shown on the parent fragment manager rather than this fragment's child manager.
                BookCoinPayDialog.show(parentFragmentManager, "thanksgiving")
                canShowCouponDialog = false
            }
            else -> {}
        }
    }

    /**
     * 调用领取大额金币接口，成功后刷新页面数据并提示
     */
    private fun claimBigCoins(item: WelfareActFestivalRewardItem) {
        // Loading is dismissed by this callback; the refetch on success does not show it again.
        showLoading()
        ActFestivalDelegate.claimBigCoins { response ->
            dismissLoading()
            // A null response leaves the page as is with no message.
            if (response != null) {
                ActFestivalDelegate.fetchActFestival(this, loadCallback)
                // The toast uses the credited amount from the response and the chapter limit from
                // the reward item.
                showClaimToast(context, response.addCount, item.bigCoinsChapterLimitNum)
            }
        }
    }

    /**
     * 显示领取成功 Toast
     */
    private fun showClaimToast(context: Context?, bookCoin: Int, chapterNum: Int) {
        // Returns early without a context, before the event is reported or any view is inflated.
        if (context == null) return
        EventReporter.reportPath("newyear_coin_toast_show", mapOf("type" to "coin${bookCoin}", "coin_num" to bookCoin))
        // The toast uses a custom layout, so text is filled in by view ids before it is shown.
        val toastView = LayoutInflater.from(context).inflate(R.layout.toast_big_coins_claimed, null)
        toastView.findViewById<TextView>(R.id.tvTxt)?.text = String.format(context.getString(R.string.joy_act_thanksgiving_033), chapterNum)
        toastView.findViewById<TextView>(R.id.tvDesc)?.text = String.format(context.getString(R.string.joy_coin_004), bookCoin)
        Toast(context).run {
            setGravity(Gravity.CENTER, 0, 0)
            view = toastView
            duration = Toast.LENGTH_LONG
            show()
        }
    }

    /**
     * 跳出页面
     */
    private fun finishHostActivity() {
        if (activity is ActFestivalActivity) activity?.finish()
    }

    /**
     * Returns an empty map when no event data is loaded, so click reports still carry their own
     * fields. Mutable so reportRewardClick can add to it.
     */
    private fun buildPageDataParams(): MutableMap<String, Any?> {
        val giving = ActFestivalDelegate.thanksGiving ?: return mutableMapOf()
        val rewards = giving.rewardList
        val bigCoins = rewards?.find { it.type == "big_coins" }
        val state = bigCoins?.let {
            // Status 300 maps to 2, 200 and 100 map to 1, any other status maps to 0, and a
            // missing big-coin reward also gives 0.
            when (it.bigCoinsStatus) {
                300 -> 2
                200,
                100 -> 1
                else -> 0
            }
        } ?: 0

        // Tallies over all rewards. For example, coins of 50 and 30, one coupon with status 200,
        // one with status 100 that is expired, and an unlock coupon with batch 3 and 1 used give
        // coins 80, coupon 2, used 1, expired 1, ticket 3 and ticket_used 1.
        var totalCoin = 0
        var coupon = 0
        var couponUsed = 0
        var couponExpired = 0
        var ticket = 0
        var ticketUsed = 0
        rewards?.forEach {
            when (it.type) {
                "coins" -> totalCoin += it.num
                "coupon" -> {
                    coupon++
                    if (it.couponStatus == 200) couponUsed++
                    else if (it.couponStatus == 100 && it.isCouponExpired) couponExpired++
                }
                "unlock_coupon" -> {
                    ticket += it.unlockCouponBatchNum
                    ticketUsed += it.unlockCouponUseNum
                }
            }
        }

        // linkedMapOf keeps the insertion order of the keys in the reported params.
        return linkedMapOf(
            "source" to source,
            "turkey" to giving.turkeyNum,
            "turkey_sum" to giving.totalTurkeyNum,
            "reward_num" to (rewards?.size ?: 0),
            "type" to giving.userStep,
            "big_coins" to (bigCoins?.num ?: 0),
            "big_coins_state" to state,
            "coins" to totalCoin,
            "coupon" to coupon,
            "coupon_used" to couponUsed,
            "coupon_expired" to couponExpired,
            "ticket" to ticket,
            "ticket_used" to ticketUsed,
        )
    }

    private fun reportPageShow() {
        // Null values are sent as empty strings.
        EventReporter.reportPath("newyear_page_show", buildPageDataParams().mapValues { it.value ?: "" })
    }

    /**
     * The skuid and reward_click fields are added only when their arguments are given. A big-coin
     * reward of 500 is reported as "coin500".
     */
    private fun reportRewardClick(action: String, id: String? = null, reward: WelfareActFestivalRewardItem? = null) {
        val params = buildPageDataParams().apply {
            put("action", action)
            id?.let { put("skuid", id) }
            reward?.let {
                val rewardClick = when (it.type) {
                    "big_coins" -> "coin${it.num}"
                    "coupon" -> "coupon${it.num}"
                    "unlock_coupon" -> "ticket"
                    else -> ""
                }
                put("reward_click", rewardClick)
            }
        }
        EventReporter.reportPath("newyear_page_click", params.mapValues { it.value ?: "" })
    }
}
