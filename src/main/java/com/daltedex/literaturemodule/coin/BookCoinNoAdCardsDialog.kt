package com.daltedex.literaturemodule.coin

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.baseutil.textspan.TextSpanUtil
import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.adapter.SubDlgSkuAdapter
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.user.account.LoginGuideActivity
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class BookCoinNoAdCardsDialog : BaseDialogFragment() {

    companion object {
        /** The queue's names (same as [shouldShow] and [create]). */
        fun canShow(): Boolean = shouldShow()

        fun newInstance(position: String, source: String, refreshNoAdCard: Boolean): BaseDialogFragment =
            create(position, source, refreshNoAdCard)


        /**
         * 是否允许弹窗
         */
        fun canShow(): Boolean = shouldShow()

        fun newInstance(position: String, source: String, refreshNoAdCard: Boolean): BaseDialogFragment =
            create(position, source, refreshNoAdCard)

        fun shouldShow(): Boolean {
            // Day state is refreshed first so the once-shown flag is read against the current day.
            AppStateCache.refreshDayIfNew()
            if (AppStateCache.isBookCoinNoAdCardsShow()) {
                return false
            }
            // The dialog shows only when noAdCardsStage is neither null nor empty.
            return JLBillingDataHandler.getInstance().getNoAdCardsStage().isNullOrEmpty().not()
        }

        fun showSuccessOrLogin(ctx:Context){
                    if (LoginGuideActivity.isGuideEnabled()) {
                        ActivityLauncher.startLoginGuide(ctx, SOURCE_PURCHASE, 0)
                    }else{
                        showPayToast(ctx)
                    }
        }

        /**
         * 购买成功的 Toast
         */
        fun showPaySuccessToast(ctx: Context, duration: Long,coinAmount:Int) {
            val layout = LayoutInflater.from(ctx).inflate(R.layout.toast_no_ad_pay_success, null)
            val mLlCoins = layout.findViewById<LinearLayout>(R.id.ll_coins)
            if(coinAmount > 0){
                mLlCoins.visibility = View.VISIBLE
                val mTvCoinsReward = layout.findViewById<TextView>(R.id.tv_coins_reward)
                mTvCoinsReward.text = "+$coinAmount"
            }else{
                mLlCoins.visibility = View.GONE
            }
            val mTvNoAdCardReward = layout.findViewById<TextView>(R.id.tv_no_ad_card_reward)
            // 秒数换算成天数，向上取整
            val days = ceil(duration.toFloat() / 86400).toInt()
            // Both 0 and 1 day use the singular string 029.
            val text = if (days > 1) {
                ResUtils.formatString(R.string.joy_no_ad_card_030, days)
            } else {
                ResUtils.formatString(R.string.joy_no_ad_card_029, days)
            }
            mTvNoAdCardReward.text = text
            val toast = Toast(ctx)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.view = layout
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        }

        /**
         * 支付成功后的 Toast
         */
        fun showPayToast(ctx: Context) {
            val layout = LayoutInflater.from(ctx).inflate(R.layout.toast_no_ad_card_pay, null)
            val mTvDesc = layout.findViewById<TextView>(R.id.tvDesc)
            val desc = TextSpanUtil.highlightText(
                ResUtils.getString(R.string.joy_no_ad_card_023),
                ResUtils.getString(R.string.joy_no_ad_card_024),
                "#FFFFFF",
                "#FFE829"
            )
            mTvDesc?.setText(desc, TextView.BufferType.SPANNABLE)
            val toast = Toast(ctx)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.view = layout
            toast.duration = Toast.LENGTH_LONG
            toast.show()
            EventReporter.reportValue("read_freely_toast", "type", "success")
        }

        fun create(
            position: String,
            source: String,
            refreshNoAdCard: Boolean = false,
            remainSeconds: Long = 0,
            dialogType: Int = 0,
        ) : BaseDialogFragment {
            return BookCoinNoAdCardsDialog().apply {
                this.position = position
                this.source = source
                this.refreshOnShow = refreshNoAdCard
                this.remainSeconds = remainSeconds
                this.dialogType = dialogType
            }
        }

        fun show(
            fm: FragmentManager,
            position: String,
            source: String,
            refreshNoAdCard: Boolean = false,
            remainSeconds: Long = 0,
            dialogType: Int = 0,
        ): BaseDialogFragment? {
            // A dialog already under this tag blocks a second one, and null is returned.
            if (fm.findFragmentByTag(TAG) != null) {
                return null
            }
            return create(position,source,refreshNoAdCard,remainSeconds,dialogType).apply {
                show(fm, TAG)
            }
        }

        private const val TAG = "BookCoinNoAdCards"

        private const val SOURCE_PURCHASE = "purchase"

    }

    override fun getLayoutId(): Int = R.layout.dialog_no_ad_card

    private val coinViewModel by lazy { ViewModelProvider(this).get(BookCoinViewModel::class.java) }

    private val disposables = CompositeDisposable()

    private var purchaseModel: JLPurchaseModel? = null

    private var countDownJob: Job? = null

    private var skuAdapter: SubDlgSkuAdapter? = null
    private var skuList: List<JLPurchaseSkuBookCoins>? = null
    private var selectedSku: JLPurchaseSkuBookCoins? = null
    private var pendingLoginCheck: Boolean = false

    private var position: String = ""
    private var source: String = ""
    private val trackParams = mutableMapOf<String, Any>()
    private var refreshOnShow = false
    private var remainSeconds: Long = 0
    private var dialogType = 0
    override fun setupWindow() {
        dialog?.window?.run {
            setDimAmount(0.7f)
            applyWindowStyle(this)
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This is requested before super creates the view, because a window feature can't be
        // requested once content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cancelling stops the ticks so they can't update views or dismiss again after close.
        countDownJob?.cancel()
        countDownJob = null
        disposables.a()
        purchaseModel = null
        super.onDismiss(dialog)
    }

    override fun onResume() {
        super.onResume()
        // This flag is set when a logged-out user taps a subscription SKU. It is cleared first so
        // a later resume doesn't repeat the check. After login the SKU list is fetched again, and
        // the dialog closes if the account already has no-ad cards remaining.
        if (pendingLoginCheck) {
            pendingLoginCheck = false
            if (Account2.isLoggedIn()) {
                coinViewModel.fetchSkuList(true) {
                    if(JLBillingDataHandler.getInstance().hasNoAdCardsRemain()){
                        selectedSku = null
                        ToastUtils.showStyledToast(context, ResUtils.getString(R.string.joy_no_ad_card_043))
                        dismissAllowingStateLoss()
                        return@fetchSkuList
                    }
                    val sku = JLBillingDataHandler.getInstance().getSubsOfferCoins().firstOrNull { it.skuId == selectedSku?.skuId }
                    if (sku != null) {
                        // This purchases the stored selectedSku; the refreshed match is only used
                        // to check that the SKU still exists.
                        purchaseSelectedSku()
                    }  else {
                        dismissAllowingStateLoss()
                    }
                }
            }else{
                // If the user is still logged out, the selection is dropped and nothing is bought.
                selectedSku = null
                ToastUtils.showStyledToast(context, ResUtils.getString(R.string.joy_no_ad_card_042))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These come from the fields set in create; type is added after the SKU fetch.
        trackParams["position"] = position
        trackParams["source"] = source

        view.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
            trackClick("close")
            dismissAllowingStateLoss()
        }

        val title = TextSpanUtil.highlightText(
            ResUtils.getString(R.string.joy_no_ad_card_001),
            ResUtils.getString(R.string.joy_no_ad_card_002),
            "#1A1A1A",
            "#FF4E1C"
        )
        view.findViewById<ManropeSemiBoldTextView>(R.id.tvTitle)?.setText(title, TextView.BufferType.SPANNABLE)

        // endTime is the countdown length in seconds, and null closes the dialog. With
        // refreshOnShow set, the dialog is marked shown so shouldShow returns false, the top bar
        // is reopened and a refresh is posted. Then the SKUs are fetched, type is 1 when a
        // productType 2 SKU exists, the show is reported and the list is rebuilt.
        coinViewModel.getFinallyLiveData().observe(this) { endTime ->
            if(endTime == null){
                dismissAllowingStateLoss()
                return@observe
            }
            if(refreshOnShow){
                AppStateCache.setBookCoinNoAdCardsShow(true)
                JLBillingDataHandler.getInstance().setNoAdCardsFloatClosed(false) //顶 bar 展示出来
                RxEventBus.getInstance().post("RX_REFRESH_NO_AD_CARD","")
            }
            startCountDown(endTime)
            coinViewModel.fetchSkuList(true){
                val subsSku =  JLBillingDataHandler.getInstance().getSubsOfferCoins()
                    .firstOrNull { it.productType == 2 }
                trackParams["type"] = if(subsSku == null) 0 else 1
                EventReporter.reportPath("read_freely_pop_show",trackParams)
                initSkuList()
            }
        }

        // This call feeds finallyLiveData above. initSkuList then draws the list from the current
        // cache at once, and the list is rebuilt after the fetch.
        coinViewModel.fetchExpansionCardInfo(refreshOnShow)

        initSkuList()
    }

    private fun initSkuList(){
        val skuList = JLBillingDataHandler.getInstance().getSubsOfferCoins()
        val subsSku = skuList.firstOrNull { it.productType == 2 }
        val clContainer = view?.findViewById<ConstraintLayout>(R.id.clContainer)
        // The background and width:height ratio follow whether a subscription entry exists,
        // 360:488.5 without it and 360:501 with it.
        if(subsSku == null){
            //背景图，更换成不带订阅入口的图片
            clContainer?.setBackgroundResource(R.drawable.book_coin_dlg_no_ad_cards_bg)
            (clContainer?.layoutParams as ConstraintLayout.LayoutParams?)?.dimensionRatio = "360:488.5"
        }else{
            clContainer?.setBackgroundResource(R.drawable.book_coin_dlg_no_ad_cards_bg_h)
            (clContainer?.layoutParams as ConstraintLayout.LayoutParams?)?.dimensionRatio = "360:501"
        }
        val skuRes = if(LanguageManager.isEnglishOrSpanish()){
            R.layout.item_book_coin_dlg_subs_sku
        }else{
            R.layout.item_book_coin_dlg_subs_sku_zh
        }
        skuAdapter = SubDlgSkuAdapter(skuList,skuRes)
        this.skuList = skuList
        skuAdapter?.setOnItemClickListener { _, _, position ->
            if (DoubleClickChecker.isDoubleClick(1000, view?.findViewById<RecyclerView>(R.id.rvSkus))) {
                return@setOnItemClickListener
            }
            onSkuClicked(position)
        }
        view?.findViewById<RecyclerView>(R.id.rvSkus)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view?.findViewById<RecyclerView>(R.id.rvSkus)?.adapter = skuAdapter
        skuAdapter?.notifyDataSetChanged()

    }

    private fun onSkuClicked(position: Int){
        // A position outside the list is ignored.
        val coins = skuList?.getOrNull(position) ?: return
        selectedSku = coins
        trackClick("button", coins.skuId)
        // A productType 2 SKU needs login, and onResume continues after the login screen. With no
        // context nothing happens and no login check is pending.
        if (coins.productType == 2 && !Account2.isLoggedIn()) {
            context?.let {
                pendingLoginCheck = true
                ActivityLauncher.startLoginSubsGuide(it, "subscribe")
            }

        } else {
            purchaseSelectedSku()
        }
    }

    private fun purchaseSelectedSku(){
        selectedSku?.let {
            // Coupon status is cleared before every purchase.
            SubscriptionTracker.setCouponStatus(null)
            purchase(it)
        }
    }

    private fun initPurchaseModel(refreshSkuDetail: Boolean) {
        // The model is built once per dialog and reused. setSourceInfo runs only at creation, and
        // onDismiss nulls the model so the next show builds a new one.
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(source, object : JLPurchaseModel.PurchaseCallback {
                override fun onPurchaseSuccess(purchaseToken: String?, extra: String?, orderId: String?) {
                    // If purchaseToken equals the selected skuId, the selected bean is reused.
                    // Otherwise it is looked up by id, with an empty id when the token is null.
                    val dbBean = if (TextUtils.equals(purchaseToken, selectedSku?.skuId)) selectedSku else JLBillingDataHandler.getInstance().findSkuById(purchaseToken ?: "")
                    requestCoinsAfterPurchase(purchaseToken, extra, orderId, dbBean)
                }

                override fun onPurchaseFailed(purchaseToken: String?, code: BillingResponseCode) {
                    com.daltedex.library.utils.ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_017))
                }

                override fun onPurchaseCancelled(purchaseToken: String?) {
                    com.daltedex.library.utils.ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_019))
                }

                override fun onServiceUnavailable() {
                    com.daltedex.library.utils.ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_018))
                }
            })
            purchaseModel?.setSourceInfo(source, remainSeconds.toInt(), dialogType)
        }
        // purchase() passes false, so the billing state is not refreshed from there.
        if (refreshSkuDetail && JLBillingDataHandler.getInstance().hasSkuOfType("subs")) {
            purchaseModel?.refreshBillingState()
        }
        val bean = PurchaseActDelegate.getEntity()
        // weekDay is "0" when there is no entity.
        val weekDay = bean?.weekDay ?: "0"
        SubscriptionTracker.setExtraParams(mapOf("type3" to 0, "event" to weekDay))
    }

    private fun requestCoinsAfterPurchase(purchaseToken: String?, orderId: String?, extra: String?, dbBean: JLPurchaseSkuBookCoins?) {
        purchaseToken?.let { token ->
            purchaseModel?.requestSkuBookCoinsByBoolean(remainSeconds.toInt(), token, dialogType, extra, orderId, source, dbBean) { result, _, _, _, _, sortType ->
                if (result) {
                    val expireIn = sortType ?: 0L
                    if (expireIn > 0){
                        //书券激励 通知 成功
                        if(BookCoinNotiBonusDialog.canShow()) {
                            RxEventBus.getInstance().post("RX_ENABLE_NOTI_BONUS", "0")
                        }else{
                            context?.let { showSuccessOrLogin(it) }
                        }

                        //增加余额
                        BookCoinDelegate.updateBalance(BookCoinDelegate.getBalance(),1)
                        //设置失效时间
                        JLBillingDataHandler.getInstance().setNoAdCardsExpireIn(expireIn)
                        // The absolute expiry is the current time in milliseconds plus expireIn.
                        JLBillingDataHandler.getInstance().setNoAdCardsRemainExpireAt(System.currentTimeMillis()+expireIn)
                        // 清除缓存的 Sku
                        JLBillingDataHandler.getInstance().clearCachedSkus()
                        //刷新订阅页面
                        RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "FreeCard")

                        dismissAllowingStateLoss()
                    }else{
                        ToastUtils.showStyledToast(context, ResUtils.getString(R.string.joy_no_ad_card_048))
                    }
                } else {
                    com.daltedex.library.utils.ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_017))
                }
            }
        }
    }

    private fun purchase(skuDetail: JLPurchaseSkuBookCoins) {
        initPurchaseModel(false)
        // The offer token is looked up before the network check so every failure log can carry it.
        val (detail, offerToken) = JLBillingDataHandler.getInstance().run {
            val detail = getSkuDetails(skuDetail.skuId ?: "", "subs")
            detail to getSubscriptionOfferToken(detail)
        }

        if (!NetworkUtils.checkNetworkAvailable()) {
            SubscriptionTracker.logSubscriptionPage(
                "gp_purchase_click_net_error",
                source,
                skuDetail.skuId,
                offerToken = offerToken,
                remainingTimeSeconds = remainSeconds.toInt(),
                dialogType = dialogType,
                discountType = skuDetail.discountStatus,
                bonusAmount = skuDetail.bonusAmount ?: 0
            )
            com.daltedex.library.utils.ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_007))
            return
        }

        // 判断 Google 服务是否可用
        val isServiceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
        // When both hold, the service-unavailable reason is the one logged.
        if (detail == null || isServiceUnavailable) {
            com.daltedex.library.utils.ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_018))
            // 上报无法购买的原因
            SubscriptionTracker.logSubscriptionPage(
                if (isServiceUnavailable) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty",
                source,
                skuDetail.skuId,
                offerToken = offerToken,
                remainingTimeSeconds = remainSeconds.toInt(),
                dialogType = dialogType,
                discountType = skuDetail.discountStatus,
                bonusAmount = skuDetail.bonusAmount ?: 0
            )

        }

        if (detail == null) {
            return
        }

        SubscriptionTracker.logSubscriptionPage(
            "gp_purchase_click",
            source,
            skuDetail.skuId,
            offerToken = offerToken,
            remainingTimeSeconds = remainSeconds.toInt(),
            dialogType = dialogType,
            discountType = skuDetail.discountStatus,
            bonusAmount = skuDetail.bonusAmount ?: 0
        )

        purchaseModel?.launchPurchase(activity, detail, detail.productType, offerToken, null, remainSeconds.toInt(), dialogType, discountType = skuDetail.discountStatus, price = skuDetail.bonusAmount, purchaseType = 0)
    }

    private fun startCountDown(totalSecond: Long) {
        // The countdown also ends when this fragment reaches ON_DESTROY.
        val flowScope = FlowScope(this, Lifecycle.Event.ON_DESTROY)
        // The flow emits totalSecond down to 0, one value per second, for totalSecond + 1 values.
        // Counting runs on Default, and onEach runs on Main so it can touch views.
        countDownJob = flow {
            for (i in totalSecond downTo 0) {
                emit(i)
                delay(1000)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
                // Natural completion or an error closes the dialog. A cancellation does not,
                // whether it comes from onDismiss or from the cancel at zero in onEach, so
                // reaching zero dismisses only once.
                if (it !is CancellationException) {
                    dismissAllowingStateLoss()
                }
            }
            .onEach {
                if (it <= 0) {
                    countDownJob?.cancel()
                    dismissAllowingStateLoss()
                } else {
                    // For example, 3725 gives 01:02:05. Hours are not capped, so 100 hours shows
                    // as "100".
                    val hour = it / 3600
                    val min = it % 3600 / 60
                    val sec = it % 3600 % 60
                    view?.findViewById<ManropeSemiBoldTextView>(R.id.tvHour)?.text = "${if (hour >= 10) "$hour" else "0$hour"}"
                    view?.findViewById<ManropeSemiBoldTextView>(R.id.tvMin)?.text = "${if (min >= 10) "$min" else "0$min"}"
                    view?.findViewById<ManropeSemiBoldTextView>(R.id.tvSec)?.text = "${if (sec >= 10) "$sec" else "0$sec"}"
                }
            }.flowOn(Dispatchers.Main)
            .launchIn(flowScope)
    }

    private fun trackClick(action: String, sku: String? = null) {
        // The copy keeps action and sku out of the shared trackParams used by later events.
        val data = trackParams.toMutableMap()
        data["action"] = action
        sku?.let { data["sku"] = it }
        EventReporter.reportPath("read_freely_pop_click", data)
    }
}
