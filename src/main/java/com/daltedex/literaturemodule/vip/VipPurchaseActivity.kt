/*
 * Builds the membership purchase screen: it loads subscription info, fills a horizontal list of
 * subscription items and walks a chosen item through login, the Play Billing purchase and a server
 * reward request. `initJoinPoints` shows a loading state and either fills the list or swaps in the
 * error page, whose retry calls back into `onPageResumed`. Tapping an item stores it in
 * `selectedSkuCoins`; if login is needed, `waitingForLogin` makes `onResume` finish the purchase
 * on return. `JLPurchaseModel` is created lazily and its callback feeds `purchaseSku`, while the
 * restore button goes through `restorePurchases`. Each user action is reported through
 * `trackMembershipEvent`.
 */
package com.daltedex.literaturemodule.vip

import android.graphics.Paint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.util.dimen.DimenUtils
import com.android.billingclient.api.BillingClient
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.baseutil.textspan.TextSpanUtil
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLOrderBean
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.user.mine.feedback.EmailFeedbackSender
import com.daltedex.literaturemodule.utils.ToastUtils as CustomToast
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.vip.adapter.VipSkuAdapter
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.vip.dialog.VipSuccessDialog
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import kotlinx.android.synthetic.main.activity_vip_purchase.*

class VipPurchaseActivity : BaseMvpFragmentActivity<MvpBinder>(), PageListener,
    View.OnClickListener {

    // Page name passed to the purchase model, the subscription logs and the reward request.
    private var pageName = "membership"
    private var purchaseModel: JLPurchaseModel? = null
    // Item the user last tapped; it lives across the login round trip and is reset to null once
    // the purchase result or the login outcome is handled.
    private var selectedSkuCoins: JLPurchaseSkuBookCoins? = null
    // Set just before the login screen opens so that only the next `onResume` reacts to the login
    // result.
    private var waitingForLogin = false
    private var source: String = ""
    // Lazily created so the same adapter instance keeps its click listener across repeated
    // `setupSkuList` calls.
    private val skuAdapter by lazy {
        VipSkuAdapter()
    }
    // The same instance is removed in `initJoinPoints` and shown by `showFragment`, so a retry
    // clears the page that was added earlier.
    private val errorFragment by lazy {
        ErrorFragment.FACTORY.create(this)
    }
    // Both start at -1; `sourceId` is narrowed with `toInt()` wherever it is handed to the billing
    // and logging calls.
    private var sourceId = -1L
    private var sourceIndex = -1

    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_vip_purchase
    }

    // Starts the subscription-info request as soon as the views exist, before `initData` runs.
    override fun initViews() {
        initJoinPoints()
    }

    override fun initData() {
        // A missing "source" extra becomes an empty string, so the stats maps always carry a
        // non-null source.
        source = intent.getStringExtra("source") ?: ""

        // The style is applied here directly, because `shouldApplyStatusBar` returns false and so
        // the base class does not apply it.
        StatusBarUtil.applyStatusBarStyle(this, 0, null)
        smart_title_bar?.initTitleBar(this)
        // The end text of the title bar gets this activity as its listener; its clicks arrive in
        // `onViewClick` as `stbEndText` and start a restore.
        smart_title_bar?.setEndTextWithIcon(
            getString(R.string.joy_vip_035),
            R.drawable.ic_vip_restore,
            this
        )

        // nested scroll listener
        scroll_view?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            smart_title_bar?.updateTitleAlpha(scrollY)
        })

        // 计算标题的上边距
        val topGap =
            DimenUtils.dpToPx(if (LanguageManager.isEnglishOrSpanish()) 126 else 110)
        // A negative top margin pulls the title up over the header above it, by 126 dp for English
        // or Spanish and by 110 dp otherwise.
        tv_title?.run {
            val realLP = layoutParams as LinearLayout.LayoutParams
            realLP.topMargin = -topGap
            layoutParams = realLP
        }

        // 使用下划线
        tv_user_agreement?.paintFlags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        // `UNDERLINE_TEXT_FLAG` draws the link underline and `ANTI_ALIAS_FLAG` keeps the text
        // smooth; setting `paintFlags` this way replaces any flags the views had before.
        tv_privacy_policy?.paintFlags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        tv_user_agreement?.setOnClickListener(this)
        tv_privacy_policy?.setOnClickListener(this)
        tv_feedback_email?.setOnClickListener(this)

        // pv
        val paramsMap = VipDelegate.instance.buildStatsParams()
        // Adds the launch source to the common stats params before the page-view event is sent.
        paramsMap["source"] = source
        EventReporter.reportPath("member_ship_page_show", paramsMap)

        // 构造嵌入指定位置的链接文本
        val resString = ResUtils.getString2(R.string.joy_vip_034)
        // The clickable phrase from `joy_vip_034` is put into the `joy_vip_013` sentence, and only
        // that phrase becomes a link; tapping it also reports the "gp-google" action.
        val txt = ResUtils.formatString(R.string.joy_vip_013, resString)
        val txtSS = TextSpanUtil.buildClickableText(
            txt,
            clickStrings = arrayOf(resString),
            openUrls = arrayOf("https://support.google.com/googleplay/answer/7018481?"),
            clolor = "#1399FF"
        ) {
            trackMembershipEvent("gp-google")
        }

        // Without `LinkMovementMethod` the clickable spans would draw but would not receive taps.
        tv_subs_rules?.movementMethod = LinkMovementMethod.getInstance()
        tv_subs_rules?.setText(txtSS, TextView.BufferType.SPANNABLE)
    }

    // Used both on first load and on retry. The error page is removed first, and then one of the
    // two callbacks dismisses the loading state and either builds the list or shows the error page
    // again.
    private fun initJoinPoints() {
        val fm = supportFragmentManager
        FragmentUtils.removeFragment(fm, R.id.error_container, errorFragment)
        showLoading()
        // pre request vip info
        VipDelegate.instance.queryVipSubscribeInfo({
            dismissLoading()
            setupSkuList()
        }, {
            dismissLoading()
            showFragment(errorFragment)
        })
    }

    companion object {
    }

    // False, because `initData` sets the status bar style itself.
    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    override fun setTopSpaceWithCutout(view: View?) {
    }

    // Acts only on the first resume after a login was started. When the user is now logged in, VIP
    // info is fetched again. An already active VIP drops the selection with a toast, and otherwise
    // the remembered item goes to `startPurchase`. A failed query or a login that did not finish
    // also clears the selection.
    override fun onResume() {
        super.onResume()
        if (waitingForLogin) {
            waitingForLogin = false

            if (Account2.isLoggedIn()) {
                showLoading()
                VipDelegate.instance.queryVipSubscribeInfo(onSuccess = {
                    dismissLoading()
                    if (VipDelegate.instance.isVipActive()) {
                        selectedSkuCoins = null
                        CustomToast.showStyledToast(this, getString(R.string.joy_vip_030))
                    } else {
                        selectedSkuCoins?.let { startPurchase(it) }
                    }
                }, onFailure = {
                    selectedSkuCoins = null
                    CustomToast.showStyledToast(this, getString(R.string.joy_coin_007))
                    dismissLoading()
                })
            } else {
                selectedSkuCoins = null
                CustomToast.showStyledToast(this, ResUtils.getString2(R.string.joy_vip_031))
            }
        }
    }

    // Taps on the same view within 800 ms are dropped. The ids cover the two policy links, the
    // title bar's restore and back controls, and the feedback email link.
    override fun onViewClick(view: View) {
        if (DoubleClickChecker.isDoubleClick(800L, view)) {
            return
        }

        when (view.id) {
            R.id.tv_user_agreement -> {
                trackMembershipEvent("agreement")
                val title = getString(R.string.about_me_user_service_txt)
                ActivityLauncher.startNativeWebView(this, title)
            }

            R.id.tv_privacy_policy -> {
                trackMembershipEvent("privacy")
                val title = getString(R.string.about_me_user_privacy_txt)
                ActivityLauncher.startNativeWebView(this, title)
            }

            R.id.stbEndText -> {
                restorePurchases()
            }

            R.id.stbBack -> {
                trackMembershipEvent("back")
                finish()
            }

            R.id.tv_feedback_email -> {
                trackMembershipEvent("mail")
                EmailFeedbackSender.sendFeedbackEmail(this)
            }
        }
    }

    // Called by the error page through `PageListener` and reloads the whole screen the same way as
    // on first load.
    override fun onPageResumed() {
        initJoinPoints()
    }

    // Creates the purchase model once and reuses it afterwards. When `checkUnfinished` is true and
    // the handler holds a subscription-type item, the billing state is refreshed. The extra
    // tracker params are set again on every call; a missing entity or weekDay is sent as "0".
    private fun initPurchaseModel(checkUnfinished: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(pageName, object : JLPurchaseModel.PurchaseCallback {
                override fun onServiceUnavailable() {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                }

                override fun onPurchaseSuccess(
                    purchaseToken: String?,
                    skuId: String?,
                    orderId: String?
                ) {
                    // The first callback argument is compared with the selected item's `skuId`; on
                    // a match the selected item is reused, and otherwise the item is looked up by
                    // that value, with null treated as an empty string.
                    val coins = if (TextUtils.equals(
                            purchaseToken,
                            selectedSkuCoins?.skuId
                        )
                    ) selectedSkuCoins else {
                        JLBillingDataHandler.instance.findSkuById(purchaseToken ?: "")
                    }
                    purchaseSku(purchaseToken, skuId, orderId, coins)
                }

                override fun onPurchaseFailed(skuId: String?, errorCode: BillingResponseCode) {
                    ToastUtils.showToast(
                        ResUtils.getString2(
                            R.string.joy_coin_017
                        )
                    )
                }

                override fun onPurchaseCancelled(skuId: String?) {
                    ToastUtils.showToast(
                        ResUtils.getString2(
                            R.string.joy_coin_019
                        )
                    )
                }
            }).also {
                it.setSourceInfo(pageName, sourceId.toInt(), sourceIndex)
            }
        }

        // The `hasSkuOfType` check keeps the refresh from running when no subscription items are
        // loaded.
        if (checkUnfinished && JLBillingDataHandler.instance.hasSkuOfType(BillingClient.SkuType.SUBS)) {
            purchaseModel?.refreshBillingState()
        }

        val weekDay = PurchaseActDelegate.instance.getEntity()?.weekDay ?: "0"
        SubscriptionTracker.instance.setExtraParams(mapOf("type3" to 0, "event" to weekDay))
    }

    // Shows loading and asks Play for past subscriptions. A non-OK response or an empty list
    // reports "restore" as "fail" and ends in `refreshBookCoins`, which dismisses the loading
    // state. Otherwise every purchase becomes a `JLOrderBean` of sku, order id and token for the
    // server check.
    private fun restorePurchases() {
        initPurchaseModel(false)
        showLoading()
        purchaseModel?.queryHistorySubs { responseCode, purchaseList ->
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                trackMembershipEvent("restore", "fail")
                refreshBookCoins()
                return@queryHistorySubs
            }

            if (purchaseList.isEmpty()) {
                trackMembershipEvent("restore", "fail")
                refreshBookCoins()
                return@queryHistorySubs
            }

            val orders = ArrayList<JLOrderBean>()
            purchaseList.forEach {
                orders.add(JLOrderBean(it.mSkuId, it.mOrderId, it.mOrderToken))
            }
            checkSubsOrderRecord(orders)
        }
    }

    // Only the status "restore_success" counts as success; a null result or any other status
    // reports "fail". Both paths end in `refreshBookCoins`.
    private fun checkSubsOrderRecord(orderList: ArrayList<JLOrderBean>) {
        purchaseModel?.requestOrderRewards(orderList) {
            if (it?.status == "restore_success") {
                trackMembershipEvent("restore", "success")
            } else {
                trackMembershipEvent("restore", "fail")
            }
            refreshBookCoins()
        }
    }

    // Returns before showing loading when the first argument is null. A success with a non-null
    // `rewardBean` and a positive `expireRemain` updates the coin balance, extends VIP by that
    // many seconds, shows the success dialog, clears the cached items and posts a refresh event.
    // For example, `expireRemain` 2592000 adds 30 days. An `expireRemain` of zero or less only
    // shows a toast. The selection is cleared on every path.
    private fun purchaseSku(
        purchaseToken: String?,
        orderId: String?,
        orderToken: String?,
        coins: JLPurchaseSkuBookCoins?
    ) {
        if (purchaseToken == null) {
            return
        }

        showLoading()
        purchaseModel?.requestSkuBookCoinsNoAd(
            sourceId.toInt(),
            purchaseToken,
            sourceIndex,
            orderToken,
            orderId,
            pageName,
            coins
        ) { isSuccess, sku, localTxnID, productOrderID, recordId, rewardBean ->
            dismissLoading()
            if (isSuccess && rewardBean != null) {
                // 支付成功
                if (rewardBean.expireRemain <= 0) {
                    CustomToast.showStyledToast(this, ResUtils.getString2(R.string.joy_no_ad_card_048))
                } else {
                    BookCoinDelegate.instance.updateBalance(rewardBean.balance, 1)
                    // 更新vip时长
                    VipDelegate.instance.extendVipBySeconds(rewardBean.expireRemain)

                    // 展示成功对话框
                    VipSuccessDialog.show(
                        fm = supportFragmentManager,
                        sku = purchaseToken ?: "",
                        orderId = productOrderID,
                        coins = rewardBean.addCoin,
                        backCoins = selectedSkuCoins?.cashBackRate
                            ?: 0,
                        extraCoins = selectedSkuCoins?.extraCount
                            ?: 0
                    )
                    JLBillingDataHandler.instance.clearCachedSkus()
                    // 刷新商品
                    RxEventBus.instance.post("RX_REFRESH_PURCHASE", "")
                }
                selectedSkuCoins = null
            } else {
                // 支付异常
                selectedSkuCoins = null
                CustomToast.showStyledToast(this, ResUtils.getString2(R.string.joy_coin_017))
            }
        }
    }

    // Hides the loading state and unregisters this activity from `BookCoinDelegate`.
    // `runOnUiThread` runs the block at once on the main thread and posts it there from any other
    // thread.
    private fun refreshBookCoins() {
        runOnUiThread {
            dismissLoading()
            BookCoinDelegate.instance.unregisterListener(this)
        }
    }

    // The list scrolls horizontally and has nested scrolling turned off, so the outer
    // `NestedScrollView` drives vertical scrolling. The items are the offers currently held by
    // `JLBillingDataHandler`.
    private fun setupSkuList() {
        rv_sku.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_sku.setHasFixedSize(true)
        rv_sku.isNestedScrollingEnabled = false
        rv_sku.adapter = skuAdapter

        val skuList = JLBillingDataHandler.instance.getOfferCoins()
        skuAdapter.setNewData(skuList)

        skuAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                position: Int
            ) {
                // Uses a 1000 ms window. An active VIP cannot buy again: the tap is reported as
                // "sku"/"fail" with its sku id and a toast is shown.
                if (DoubleClickChecker.isDoubleClick(1000, view)) {
                    return
                }
                if (VipDelegate.instance.isVipActive()) {
                    val vipSku = skuAdapter.getItem(position)
                    trackMembershipEvent("sku", "fail", vipSku?.skuId)
                    CustomToast.showStyledToast(this@VipPurchaseActivity, getString(R.string.joy_vip_030))
                    return
                }
                val vipSku = skuAdapter.getItem(position)
                onSkuSelected(vipSku)
            }
        }
    }

    private fun showFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        FragmentUtils.replaceFragment(fm, R.id.error_container, fragment)
    }

    // A null item is ignored. The item is stored before the login check so that `onResume` can
    // resume with it after login.
    private fun onSkuSelected(vipSku: JLPurchaseSkuBookCoins?) {
        vipSku ?: return

        selectedSkuCoins = vipSku

        if (!Account2.isLoggedIn()) {
            // 登录
            waitingForLogin = true
            ActivityLauncher.startLoginSubsGuide(this, "membership")
            trackMembershipEvent("sku", "login", vipSku.skuId)
            return
        }

        startPurchase(vipSku)
    }

    // Clears any coupon status on the tracker before each launch, so a new purchase does not carry
    // an earlier value.
    private fun startPurchase(vipSku: JLPurchaseSkuBookCoins) {
        trackMembershipEvent("sku", "gp_purchase", vipSku.skuId)
        SubscriptionTracker.instance.setCouponStatus(null)
        launchBillingFlow(vipSku)
    }

    // Looks up the subscription details and offer token before checking the network, so every log
    // branch can include them. The offer token is passed both as `isTestGroup` and as
    // `purchaseToken`. Without a network connection only "gp_purchase_click_net_error" is logged
    // and a toast is shown.
    private fun launchBillingFlow(vipSku: JLPurchaseSkuBookCoins) {
        initPurchaseModel(false)

        val skuDetail = JLBillingDataHandler.instance.getSkuDetails(
            vipSku.skuId ?: "",
            BillingClient.SkuType.SUBS
        )
        val hasOffer =
            JLBillingDataHandler.instance.getSubscriptionOfferToken(skuDetail)
        if (NetworkUtils.instance.checkNetworkAvailable()) {
            val serviceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            // Missing details log "gp_purchase_click_gp_sku_empty" and an unavailable service logs
            // "gp_purchase_service_not_ok"; the service flag takes priority when both are true.
            if (skuDetail == null || serviceUnavailable) {
                ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                val status = if (serviceUnavailable) {
                    "gp_purchase_service_not_ok"
                } else {
                    "gp_purchase_click_gp_sku_empty"
                }
                SubscriptionTracker.instance.logSubscriptionPage(
                    status,
                    pageName = pageName,
                    skuId = vipSku.skuId,
                    isTestGroup = hasOffer,
                    cid = sourceId.toInt(),
                    sourceIndex = sourceIndex,
                    couponStatus = vipSku.discountStatus,
                    extraDays = vipSku.bonusAmount ?: 0
                )
            }
            // Only missing details stop the flow here. With details present, the click is logged
            // and the purchase is launched.
            skuDetail ?: return
            SubscriptionTracker.instance.logSubscriptionPage(
                "gp_purchase_click",
                pageName = pageName,
                skuId = vipSku.skuId,
                isTestGroup = hasOffer,
                cid = sourceId.toInt(),
                sourceIndex = sourceIndex,
                couponStatus = vipSku.discountStatus,
                extraDays = vipSku.bonusAmount ?: 0
            )
            purchaseModel?.launchPurchase(
                this,
                sku = skuDetail,
                skuType = skuDetail.productType,
                purchaseToken = hasOffer,
                discountId = null,
                sourceId = sourceId.toInt(),
                sourceIndex = sourceIndex,
                discountType = vipSku.discountStatus,
                price = vipSku.bonusAmount,
                purchaseType = 0
            )
        } else {
            SubscriptionTracker.instance.logSubscriptionPage(
                "gp_purchase_click_net_error",
                pageName = pageName,
                skuId = vipSku.skuId,
                isTestGroup = hasOffer,
                cid = sourceId.toInt(),
                sourceIndex = sourceIndex,
                couponStatus = vipSku.discountStatus,
                extraDays = vipSku.bonusAmount ?: 0
            )
            ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_007))
        }
    }

    // Null `result` and `sku` values are left out of the map. For example, `("restore", "fail")`
    // sends source, action=restore and result=fail, with no sku2 key.
    private fun trackMembershipEvent(
        action: String,
        result: String? = null,
        sku: String? = null
    ) {
        val params = VipDelegate.instance.buildStatsParams()
        params.put("source", source)
        params.put("action", action)
        result?.let { params.put("result", it) }
        sku?.let { params.put("sku2", it) }
        EventReporter.reportPath("member_ship_page_click", params)
    }
}
