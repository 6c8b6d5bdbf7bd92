/*
 * Runs a purchase campaign page that shows book-coin packs, an optional no-ad subscription card
 * with coupons, and an unlock-ticket entrance, and it starts billing purchases from them. initData
 * shows loading, creates the billing model through queryPurchases(true), then asks
 * PurchaseActDelegate for the campaign data with loadCallback. loadCallback either redraws through
 * updateView, which fills the banner and SKU list and then calls checkUnlockTicket and
 * updateAdditionalInfo, or shows ErrorFragment. A tap on a coin pack goes to purchaseInAppSku and
 * a tap on the no-ad price goes to purchaseSubsSku. Both report success to onPurchaseSuccess,
 * which settles the order with the server and fetches the campaign data again.
 */
package com.daltedex.literaturemodule.welfare

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.AccountListener
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinNoAdCardsDialog
import com.daltedex.literaturemodule.coin.BookCoinNotiBonusDialog
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketDialog
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.welfare.adapter.PurchaseActCouponAdapter
import com.daltedex.literaturemodule.welfare.adapter.PurchaseActSkuAdapter
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.dialog.PurchaseCouponDialog
import app.util.dimen.DimenUtils

/**
 * As a PageListener it gets onPageResumed, which removes the error page and reloads the campaign
 * data.
 */
class PurchaseActFragment : BaseMvpFragment<MvpBinder>(), MvpContract, PageListener {
    /**
     * Built on the first updateView only, so the item layout picked then stays for the life of
     * this fragment.
     */
    private var skuAdapter: PurchaseActSkuAdapter? = null
    private var purchaseModel: JLPurchaseModel? = null
    /**
     * The SKU picked from the no-ad card; onPurchaseSuccess uses it when the reported skuId
     * matches, so no lookup in JLBillingDataHandler is needed.
     */
    private var pendingSku: JLPurchaseSkuBookCoins? = null
    /**
     * Lazy, so it is built only on the first failed load; the same instance is swapped in by
     * loadCallback and removed by onPageResumed.
     */
    private val mErrorFragment: ErrorFragment by lazy { ErrorFragment.FACTORY.create(this) }

    /**
     * Sent to JLPurchaseModel and to the coin-pack purchase logs; subscription purchases log with
     * source instead.
     */
    private var pageName = "purchase_act"
    /**
     * Set from the "SOURCE" argument in initViews, or left empty when it is missing;
     * onVisibilityChanged skips the page-show event while it is empty.
     */
    private var source = ""

    /**
     * Reread from the delegate on each updateAdditionalInfo; onPurchaseSuccess reads its bonus
     * coins and duration after a subscription purchase.
     */
    private var currentSku: JLPurchaseSkuBookCoins? = null

    /**
     * Any login status change or logout loads the campaign data again, and loadCallback redraws
     * the page. Registered in initData and removed in onDestroyView.
     */
    private val accountListener: AccountListener = object : AccountListener() {
        override fun onStatusChanged(isLogin: Int) {
            PurchaseActDelegate.instance.fetchPurchaseAct(this, loadCallback)
        }

        override fun onLogout() {
            PurchaseActDelegate.instance.fetchPurchaseAct(this, loadCallback)
        }
    }

    /**
     * Clears the loading state before anything else, whatever the result. It uses requireView, so
     * it must run while the fragment has a view. On failure the error container is shown and
     * ErrorFragment is placed in it.
     */
    private val loadCallback = { isSuccess: Boolean ->
        dismissLoading()
        if (isSuccess) {
            requireView().findViewById<FrameLayout>(R.id.errorContainer).visibility = View.GONE

            updateView()
        }else{
            requireView().findViewById<FrameLayout>(R.id.errorContainer).visibility = View.VISIBLE
            FragmentUtils.replaceFragment(childFragmentManager, R.id.errorContainer, mErrorFragment)
        }
    }

    /**
     * Switches between two layouts, depending on whether the campaign has accumulation data.
     */
    private fun updateAdditionalInfo() {
        currentSku = PurchaseActDelegate.instance.getNoAdSku()

        if (PurchaseActDelegate.instance.hasV3Accumulation()) {
            view?.findViewById<ConstraintLayout>(R.id.cl_additional_info)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.llBannerSubTitle)?.visibility = View.VISIBLE
            view?.findViewById<ManropeBoldTextView>(R.id.tvBannerSubTitle)?.visibility = View.GONE

            // Pulls the SKU container up by 50dp; the else branch sets the margin back to 0, so
            // the page can switch either way on a later load.
            val lp = (view?.findViewById<LinearLayout>(R.id.llSkuContainer)?.layoutParams as LinearLayout.LayoutParams?)
            lp?.topMargin = -DimenUtils.dpToPx(50)

            // Hidden first, so the card shows only when the delegate returns a no-ad SKU.
            view?.findViewById<ConstraintLayout>(R.id.cl_no_ad_product)?.visibility = View.GONE
            currentSku?.let { skuBC ->
                view?.findViewById<ConstraintLayout>(R.id.cl_no_ad_product)?.visibility = View.VISIBLE
                // duration is in seconds, shown in days
                val duration = (skuBC.duration / 86400).toInt()
                // Integer division truncates. For example, 604800 seconds gives 7 and the _030
                // string, 129600 gives 1 and the _029 string, and anything under a day gives 0,
                // which also uses _029.
                if (duration > 1) {
                    view?.findViewById<DDinProSemiBoldTextView>(R.id.tv_no_ad_card_duration)?.text = ResUtils.formatString(R.string.joy_no_ad_card_030, duration)
                } else {
                    view?.findViewById<DDinProSemiBoldTextView>(R.id.tv_no_ad_card_duration)?.text = ResUtils.formatString(R.string.joy_no_ad_card_029, duration)
                }

                // The price string is worked out only when it has not been set yet.
                if (skuBC.getGPSkuPrice().isNullOrEmpty()) {
                    skuBC.calculateGPSkuPrice()
                }

                view?.findViewById<ManropeBoldTextView>(R.id.tv_no_ad_card_price)?.text = skuBC.getGPSkuPrice()

                // extraCount2 is the bonus coin count of the card; the row shows only when it is
                // positive.
                if (skuBC.extraCount2 > 0) {
                    view?.findViewById<LinearLayout>(R.id.ll_no_ad_extra_amount)?.visibility = View.VISIBLE
                    view?.findViewById<DDinProSemiBoldTextView>(R.id.tv_extra_amount)?.text = "+"+skuBC.extraCount2
                }else{
                    view?.findViewById<LinearLayout>(R.id.ll_no_ad_extra_amount)?.visibility = View.GONE
                }

                // Always filled, even when discountInfo is empty, so it can read as a bare "+".
                view?.findViewById<DDinProBoldTextView>(R.id.tv_discount)?.text = "+"+skuBC.discountInfo

                // Set again on each load, replacing the last listener. Taps less than 1000 ms
                // apart are ignored. currentSku is read at tap time, so the newest loaded card is
                // bought.
                view?.findViewById<ManropeBoldTextView>(R.id.tv_no_ad_card_price)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (!DoubleClickChecker.isDoubleClick(1000L, v)) {
                            pendingSku = currentSku
                            pendingSku?.let {
                                // The coupon status is cleared before a no-ad purchase is
                                // launched.
                                SubscriptionTracker.instance.setCouponStatus(null)
                                PurchaseActDelegate.instance.trackPageClick(source, "urcard")
                                purchaseSubsSku(it)
                            }
                        }
                    }
                })
            }

            // A new adapter is attached on each load. Its data is the coupon list from the
            // entity's accumulation info, passed on as it is, even when null.
            val couponAdapter = PurchaseActCouponAdapter()
            val rv_coupons = requireView().findViewById<RecyclerView>(R.id.couponList)
            rv_coupons.apply {
                layoutManager = LinearLayoutManager(this@PurchaseActFragment.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = couponAdapter
            }

            couponAdapter.setNewData(PurchaseActDelegate.instance.getEntity()?.v3AccumulationInfo?.coupons)
        }else{
            view?.findViewById<ConstraintLayout>(R.id.cl_additional_info)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llBannerSubTitle)?.visibility = View.GONE
            view?.findViewById<ManropeBoldTextView>(R.id.tvBannerSubTitle)?.visibility = View.VISIBLE

            val lp = (view?.findViewById<LinearLayout>(R.id.llSkuContainer)?.layoutParams as LinearLayout.LayoutParams?)
            lp?.topMargin = 0

        }
    }
    /**
     * Creates the billing model once and keeps it. Its callback turns each outcome into a toast,
     * except success, which goes to onPurchaseSuccess. queryHistory is true only from initData,
     * where billing listening is stopped if the service is unavailable and the billing state is
     * refreshed when any subscription SKU exists.
     */
    private fun queryPurchases(queryHistory: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(pageName, object : JLPurchaseModel.PurchaseCallback {
                override fun onServiceUnavailable() {
                    ToastUtils.show(ResUtils.getString2(R.string.joy_coin_018))
                }

                override fun onPurchaseSuccess(skuId: String?, orderId: String?, purchaseToken: String?) {
                    // Prefers pendingSku when the IDs match; otherwise it looks the SKU up by ID,
                    // with a null ID searched as "".
                    val sku = if (TextUtils.equals(skuId, pendingSku?.skuId)) {
                        pendingSku
                    } else {
                        JLBillingDataHandler.instance.findSkuById(skuId ?: "")
                    }
                    this@PurchaseActFragment.onPurchaseSuccess(skuId, orderId, purchaseToken, sku)
                }

                override fun onPurchaseFailed(skuId: String?, error: BillingResponseCode) {
                    ToastUtils.show(ResUtils.getString2(R.string.joy_coin_017))
                }

                override fun onPurchaseCancelled(skuId: String?) {
                    ToastUtils.show(ResUtils.getString2(R.string.joy_coin_019))
                }
            })
            // Source info is set only when the model is created, never on later calls.
            purchaseModel?.setSourceInfo(pageName, 0, 0)
        }
        if (queryHistory) {
            if (purchaseModel?.isServiceUnavailable() == true) {
                purchaseModel?.stopBillingListening()
            }

            if (JLBillingDataHandler.instance.hasSkuOfType("subs")) {
                purchaseModel?.refreshBillingState()
            }
        }

        // Rewritten on every call, including the call just before each purchase starts. "event"
        // falls back to "0" when the entity or its weekDay is missing.
        val extra = mutableMapOf<String, Any>()
        extra.put("type3", 0)
        extra.put("event", PurchaseActDelegate.instance.getEntity()?.weekDay?:"0")
        SubscriptionTracker.instance.setExtraParams(extra)
    }

    /**
     * Shows the ticket entrance only when an entrance entity exists and the ticket can be claimed
     * now or the user already holds tickets. The claim button runs doUnlockTicket and, on success,
     * shows the dialog and calls this method again to redraw for the new state. A failed claim
     * shows the same toast as a missing network.
     */
    private fun checkUnlockTicket() {
        val ticketEntrance = UnlockTicketDelegate.getWelfareTicketEntity()
        if (ticketEntrance != null && (ticketEntrance.canGet() || UnlockTicketDelegate.getTotalTicketNum() > 0)) {
            UnlockTicketDelegate.trackEntranceShow("event")
            view?.findViewById<View>(R.id.view_unlock_ticket)?.visibility = View.VISIBLE

            if (ticketEntrance.canGet()) {
                view?.findViewById<ManropeBoldTextView>(R.id.tv_unlock_ticket_valid)?.visibility = View.GONE
                view?.findViewById<ManropeBoldTextView>(R.id.tv_action)?.text = ResUtils.getString2(R.string.joy_unlock_ticket_015)
                view?.findViewById<ManropeBoldTextView>(R.id.tv_action)?.setBackgroundResource(R.drawable.purchase_act_sku_btn_bg)
                view?.findViewById<View>(R.id.tv_shadow)?.setBackgroundResource(R.drawable.purchase_act_sku_btn_bg_shadow)
                view?.findViewById<ManropeBoldTextView>(R.id.tv_action)?.setOnClickListener {
                    UnlockTicketDelegate.trackEntranceClick("event", "get")
                    UnlockTicketDelegate.doUnlockTicket { success ->
                        if (success) {
                            (context as? FragmentActivity)?.let {
                                UnlockTicketDialog.show(it.supportFragmentManager, "event")
                            }
                            checkUnlockTicket()
                        } else {
                            context?.let {
                                com.daltedex.literaturemodule.utils.ToastUtils.showStyledToast(it, ResUtils.getString2(R.string.joy_coin_007))
                            }
                        }
                    }
                }
            }else{
                // The validity label shows only when a positive number of days is left.
                val expireDays = UnlockTicketDelegate.getLatestExpireDays()
                if (expireDays > 0) {
                    view?.findViewById<ManropeBoldTextView>(R.id.tv_unlock_ticket_valid)?.visibility = View.VISIBLE
                    view?.findViewById<ManropeBoldTextView>(R.id.tv_unlock_ticket_valid)?.text = ResUtils.formatString(R.string.joy_unlock_ticket_018, expireDays)
                }else{
                    view?.findViewById<ManropeBoldTextView>(R.id.tv_unlock_ticket_valid)?.visibility = View.GONE
                }
                view?.findViewById<ManropeBoldTextView>(R.id.tv_action)?.text = ResUtils.getString2(R.string.joy_welfare_052)
                view?.findViewById<ManropeBoldTextView>(R.id.tv_action)?.setBackgroundResource(R.drawable.unlock_ticket_use_btn_bg)
                view?.findViewById<View>(R.id.tv_shadow)?.setBackgroundResource(R.drawable.unlock_ticket_use_btn_bg_shadow)
                view?.findViewById<ManropeBoldTextView>(R.id.tv_action)?.setOnClickListener {
                    UnlockTicketDelegate.trackEntranceClick("event", "use")
                    // The use button opens home tab index 1.
                    ActivityLauncher.openHomeTabSlide(1)
                }
            }

            view?.findViewById<DDinProSemiBoldTextView>(R.id.tv_amount)?.text = "+"+ticketEntrance.ticketNum
            view?.findViewById<DDinProSemiBoldTextView>(R.id.tv_total_amount)?.text = "+"+ticketEntrance.coinRewardTotal
        }else{
            view?.findViewById<View>(R.id.view_unlock_ticket)?.visibility = View.GONE
        }

        // Bound whether or not the entrance is shown; taps less than 1000 ms apart are ignored.
        view?.findViewById<AppCompatImageView>(R.id.iv_tips)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!DoubleClickChecker.isDoubleClick(1000L, v)) {
                    UnlockTicketDelegate.showTipsDialog(activity, "event")
                }
            }
        })
    }

    /**
     * Runs after each successful load, including the reload after a purchase, so the coupon dialog
     * can open again each time while the page is visible.
     */
    private fun updateView() {
        if (isFragmentVisible()) {
            PurchaseCouponDialog.show(childFragmentManager, source)
        }

        val data = PurchaseActDelegate.instance.getActRes()
        requireView().findViewById<AppCompatImageView>(R.id.banner).setBackgroundResource(data.actPageBgRes)
        // actPageBgColor must be a string Color.parseColor accepts, or it throws.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).setBackgroundColor(Color.parseColor(data.actPageBgColor))

        if (skuAdapter == null) {
            // Accumulation campaigns use the new item layout; otherwise the small layout is used
            // when a ticket entrance exists, so the list leaves room for it.
            val layoutId = if (PurchaseActDelegate.instance.hasV3Accumulation()) {
                R.layout.item_purchase_act_sku_new
            }else{
                if (UnlockTicketDelegate.getWelfareTicketEntity() == null) R.layout.item_purchase_act_sku else R.layout.item_purchase_act_sku_small
            }
            skuAdapter = PurchaseActSkuAdapter(layoutId)
        }

        // Reassigned on each load; a coin-pack tap logs the click and starts an in-app purchase.
        skuAdapter?.clickListener = {
            PurchaseActDelegate.instance.trackPageClick(source, "sku")
            purchaseInAppSku(it)
        }
        requireView().findViewById<RecyclerView>(R.id.skuList).apply {
            layoutManager = LinearLayoutManager(this@PurchaseActFragment.context)
            setAdapter(skuAdapter)
        }
        skuAdapter?.setNewData(JLBillingDataHandler.instance.getHighSkus())

        // The ticket entrance is checked before the accumulation section is laid out.
        checkUnlockTicket()

        updateAdditionalInfo()
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun getLayoutId(): Int = R.layout.fragment_purchase_act

    /**
     * The billing model is created before the first fetch, so a purchase callback always has a
     * model to report through. The account listener added here is removed in onDestroyView.
     */
    override fun initData() {
        showLoading()
        queryPurchases(true)
        PurchaseActDelegate.instance.fetchPurchaseAct(this, loadCallback)

        Account2.addListener(accountListener)
    }

    /**
     * The back button shows only when the host is PurchaseActActivity, and only that host is
     * finished by it.
     */
    override fun initViews() {
        super.initViews()
        source = arguments?.getString("SOURCE") ?: ""

        PurchaseActDelegate.instance.trackPageShow(source)

        if (activity is PurchaseActActivity) {
            view?.findViewById<ImageView>(R.id.iv_back)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ImageView>(R.id.iv_back)?.visibility = View.GONE
        }

        view?.findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PurchaseActDelegate.instance.trackPageClick(source, "back")

                (activity as? PurchaseActActivity)?.finish()
            }
        })
    }

    override fun onDestroyView() {
        // Calls BaseMvpFragment's implementation explicitly, then unregisters the account
        // listener.
        super<BaseMvpFragment>.onDestroyView()

        Account2.removeListener(accountListener)
    }

    /**
     * If this reload fails, loadCallback puts the error page back.
     */
    override fun onPageResumed() {
        FragmentUtils.removeFragment(childFragmentManager, R.id.errorContainer, mErrorFragment)

        showLoading()
        PurchaseActDelegate.instance.fetchPurchaseAct(this, loadCallback)
    }

    /**
     * Each time the page becomes visible, it reapplies the status-bar style, logs a page show when
     * source is set, and refreshes the ticket entrance.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)

        if (visible) {
            this.activity?.let { StatusBarUtil.applyStatusBarStyle(it) }

            if (source.isNotEmpty()) {
                PurchaseActDelegate.instance.trackPageShow(source)
            }
            checkUnlockTicket()
        }
    }

    /**
     * Ignores a null skuId. Subscription SKUs are settled with request codes of -1 and source, and
     * the early return keeps them out of the coin path that follows. On the coin path the reward
     * count is read before the request, so the success toast shows the SKU's total reward.
     */
    private fun onPurchaseSuccess(skuId: String?, orderId: String?, purchaseToken: String?,
                                  purchaseSku: JLPurchaseSkuBookCoins?) {
        if (skuId == null) return

        val sku = purchaseSku ?: pendingSku

        if (sku != null && sku.isSubsProduct()) {
            purchaseModel?.requestSkuBookCoinsByBoolean(-1,
                skuId, -1, purchaseToken, orderId, source, purchaseSku,
                PurchaseActDelegate.instance.hasV3Accumulation()) { success, purchaseSku, prodId, orderId, token, expireIn ->
                if (success) {
                    // A success with no remaining time only shows a toast; balance, expiry and
                    // data are left as they were.
                    if ((expireIn ?: 0L) <= 0L) {
                        com.daltedex.literaturemodule.utils.ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_no_ad_card_048))
                    } else {
                        // The reward comes from currentSku, the card on the page, and not from the
                        // SKU passed in.
                        val coins = currentSku?.extraCount2 ?: 0
                        val duration = currentSku?.duration ?: 0L
                        // When the notification-bonus dialog can be shown, an event is posted in
                        // place of the success toast.
                        if (BookCoinNotiBonusDialog.launcher.canShow()) {
                            RxEventBus.instance.post("RX_ENABLE_NOTI_BONUS", "0")
                        } else {
                            context?.let { context ->
                                BookCoinNoAdCardsDialog.showPaySuccessToast(context, duration, coins)
                            }
                        }
                        PurchaseActDelegate.instance.trackRechargeSuccess("urcard")

                        // Bonus coins are added to the local balance without waiting for the
                        // server's total.
                        BookCoinDelegate.updateBalance(BookCoinDelegate.getBalance() + coins, 1)
                        JLBillingDataHandler.instance.setNoAdCardsExpireIn(expireIn ?: 0L)
                        // expireIn is added to currentTimeMillis, so it is in milliseconds. For
                        // example, a current time of 1,000,000 with expireIn 5,000 stores
                        // 1,005,000.
                        JLBillingDataHandler.instance.setNoAdCardsRemainExpireAt(System.currentTimeMillis() + (expireIn
                            ?: 0L))
                        RxEventBus.instance.post("RX_REFRESH_PURCHASE", "FreeCard")

                        PurchaseActDelegate.instance.fetchPurchaseAct(this, loadCallback)
                    }
                } else {
                    ToastUtils.show(ResUtils.getString2(R.string.joy_coin_017))
                }
            }
            return
        }

        // The coin path uses request codes of 0 and pageName.
        val rewardCount = sku?.allRewardCount ?: 0
        purchaseModel?.requestSkuBookCoins(0,
            skuId, 0, purchaseToken, orderId, pageName, purchaseSku, null,
            PurchaseActDelegate.instance.hasV3Accumulation()) { success, _, prodId,
                                                                orderId, token, coins, amount ->
            if (success) {
                context?.let { BookCoinPayDialog.showToast(it, rewardCount) }
                PurchaseActDelegate.instance.trackRechargeSuccess("coins")

                // The balance is set to the server's coin total, or kept as it is when the server
                // sends none.
                BookCoinDelegate.updateBalance(coins ?: BookCoinDelegate.getBalance(), 1)
                // Cached SKUs are cleared after a coin purchase, then other listeners get a
                // refresh event and the page reloads.
                JLBillingDataHandler.instance.clearCachedSkus()

                RxEventBus.instance.post("RX_REFRESH_PURCHASE", "")
                PurchaseActDelegate.instance.fetchPurchaseAct(this, loadCallback)
            } else {
                ToastUtils.show(ResUtils.getString2(R.string.joy_coin_017))
            }
        }
    }

    /**
     * Starts a coin-pack purchase. queryPurchases(false) makes sure the billing model exists and
     * the tracker extras are set. The SKU details are read without a type argument, and the offer
     * token comes from those details. With no network, only a log entry and a toast happen. The
     * logs use pageName with fromType and payType 0.
     */
    private fun purchaseInAppSku(sku: JLPurchaseSkuBookCoins) {
        queryPurchases(false)
        val skuDetails = JLBillingDataHandler.instance.getSkuDetails(sku.skuId ?: "")
        var offerToken = JLBillingDataHandler.instance.getSubscriptionOfferToken(skuDetails)
        if (NetworkUtils.instance.checkNetworkAvailable()) {
            val serviceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            // The log reason is "service not ok" when the service is unavailable, otherwise "sku
            // empty".
            if (skuDetails == null || serviceUnavailable) {
                SubscriptionTracker.instance.logSubscriptionPage(if (serviceUnavailable)
                    "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty",
                    pageName, sku.skuId,
                    offerToken = offerToken,
                    fromType = 0,
                    payType = 0,
                    discountStatus = sku.discountStatus,
                    bonusAmount = sku.bonusAmount ?: 0
                )
                ToastUtils.show(ResUtils.getString2(R.string.joy_coin_018))
            }
            if (skuDetails != null) {
                SubscriptionTracker.instance.logSubscriptionPage(
                    "gp_purchase_click",
                    pageName, sku?.skuId,
                    offerToken = offerToken,
                    fromType = 0,
                    payType = 0,
                    discountStatus = sku.discountStatus,
                    bonusAmount = sku.bonusAmount ?: 0
                )
                // The request codes of 0 match the values used when a coin purchase is settled in
                // onPurchaseSuccess.
                purchaseModel?.launchPurchase(activity, skuDetails, skuDetails.productType, offerToken,
                    null, 0, 0,
                    discountType = sku.discountStatus,
                    price = sku.bonusAmount,
                    purchaseType = 0)
            }
        } else {
            SubscriptionTracker.instance.logSubscriptionPage(
                "gp_purchase_click_net_error",
                pageName, sku.skuId,
                offerToken = offerToken,
                fromType = 0,
                payType = 0,
                discountStatus = sku.discountStatus,
                bonusAmount = sku.bonusAmount ?: 0
            )

            ToastUtils.show(ResUtils.getString2(R.string.joy_coin_007))
        }
    }

    /**
     * Matches purchaseInAppSku, but it looks the details up with the "subs" type, logs under
     * source, and uses -1 for fromType, payType and the launch codes, matching the subscription
     * path of onPurchaseSuccess.
     */
    private fun purchaseSubsSku(sku: JLPurchaseSkuBookCoins) {
        queryPurchases(false)
        val skuDetails = JLBillingDataHandler.instance.getSkuDetails(sku.skuId ?: "", "subs")
        var offerToken = JLBillingDataHandler.instance.getSubscriptionOfferToken(skuDetails)
        if (NetworkUtils.instance.checkNetworkAvailable()) {
            val serviceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            // On this path the toast is shown before the failure is logged.
            if (skuDetails == null || serviceUnavailable) {
                ToastUtils.show(ResUtils.getString2(R.string.joy_coin_018))
                SubscriptionTracker.instance.logSubscriptionPage(
                    if (serviceUnavailable) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty",
                    source, sku.skuId,
                    offerToken = offerToken,
                    fromType = -1,
                    payType = -1,
                    discountStatus = sku.discountStatus,
                    bonusAmount = sku.bonusAmount ?: 0
                )
            }
            if (skuDetails != null) {
                SubscriptionTracker.instance.logSubscriptionPage(
                    "gp_purchase_click",
                    source, sku?.skuId,
                    offerToken = offerToken,
                    fromType = -1,
                    payType = -1,
                    discountStatus = sku.discountStatus,
                    bonusAmount = sku.bonusAmount ?: 0
                )
                // The -1 codes here match the subscription request that onPurchaseSuccess sends
                // after the purchase.
                purchaseModel?.launchPurchase(activity, skuDetails, skuDetails.productType, offerToken,
                    null, -1, -1,
                    discountType = sku.discountStatus,
                    price = sku.bonusAmount,
                    purchaseType = 0)
            }
        } else {
            SubscriptionTracker.instance.logSubscriptionPage(
                "gp_purchase_click_net_error",
                source, sku.skuId,
                offerToken = offerToken,
                fromType = -1,
                payType = -1,
                discountStatus = sku.discountStatus,
                bonusAmount = sku.bonusAmount ?: 0
            )

            ToastUtils.show(ResUtils.getString2(R.string.joy_coin_007))
        }
    }
}
