package com.daltedex.literaturemodule.coin

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.baseutil.textspan.TextSpanUtil
import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseCouponInfo
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.coin.adapter.SkuAdapter
import com.daltedex.literaturemodule.coin.adapter.SubDlgSkuAdapter
import com.daltedex.literaturemodule.coin.anim.CouponAnimHelper
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.coin.delegate.StackUpCoinsHolder
import com.daltedex.literaturemodule.coin.listener.CoinChangeListener
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.shorts.ShortTrailerManager
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketFirstPayDialog
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketRewardDialog
import com.daltedex.literaturemodule.user.account.LoginGuideActivity
import com.daltedex.literaturemodule.user.rate.RateManager
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils as LiteratureToastUtils
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.vip.dialog.VipGuideDialog
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.readerad.handler.ChapterUnlockContract
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.dialog_book_coin_pay.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * 书币支付 Dialog
 */
class BookCoinPayDialog : BaseDialogFragment(), View.OnClickListener, CoinChangeListener {

    companion object {

        fun show(
            fm: FragmentManager,
            source: String = "me_tab",
            showNoAdCard: Boolean = true,
            fullScreen: Boolean = false,
            bookId: Long = 0,
            chapterId: Int = 0,
            unlockPosition: Int = 0,
            l: ChapterUnlockContract.OnUnlockListener? = null

        ) {
            // Only one instance is shown per FragmentManager. A second call while one is attached
            // is dropped along with its arguments.
            if (fm.findFragmentByTag("TAG_BOOK_COIN_PAY") != null) {
                return
            }
            BookCoinPayDialog().apply {
                this.source = source
                this.showNoAdCard = showNoAdCard
                this.fullScreen = fullScreen
                this.bookId = bookId
                this.chapterId = chapterId
                this.unlockPosition = unlockPosition
                this.unlockCallback = l
            }.show(fm, "TAG_BOOK_COIN_PAY")
        }

        /**
         * 优先级：VIP > 登录 > 解锁票奖励 > 购买 Toast
         */
        private fun showPurchaseGuide(
            context: Context,
            shouldLogin: Boolean,
            coinNum: Int,
            source: String?,
            billingStage: String?
        ) {
            // VIP and unlock-ticket rewards are offered only when shouldLogin is false. The login
            // guide is checked regardless of it.
            val showVip = !shouldLogin && VipDelegate.shouldShowCoinReward()
            if (showVip) {
                (context as FragmentActivity?)?.supportFragmentManager?.let { fm ->
                    VipGuideDialog.show(
                        fm,
                        source,
                        billingStage,
                        coinNum
                    )
                }
            } else if (LoginGuideActivity.isLoginEnabled()) {
                ActivityLauncher.startLoginGuide(context, "purchase", coinNum)
            } else if (!shouldLogin && UnlockTicketRewardDialog.canGetReward()) {
                (context as FragmentActivity?)?.supportFragmentManager?.let { fm ->
                    UnlockTicketRewardDialog.show(fm, coinNum)
                }
            } else {
                showToast(context, coinNum)
            }
        }

        fun showToast(ctx: Context, coinNum: Int) {
            val view =
                LayoutInflater.from(ctx).inflate(R.layout.toast_book_coin_pay, null)
            view.findViewById<TextView>(R.id.tvDesc)?.text =
                String.format(ctx.getString(R.string.joy_coin_004), coinNum)
            // The custom view is shown centred for the long duration.
            Toast(ctx).apply {
                setGravity(Gravity.CENTER, 0, 0)
                this.view = view
                duration = Toast.LENGTH_LONG
                show()
            }
        }
    }

    // Fullscreen | bookId | chapterId
    private var fullScreen = false
    /**
     * bookId is narrowed with toInt() wherever it goes to the purchase model and tracker.
     */
    private var bookId = 0L
    private var chapterId = 0

    // 扩展信息
    private var extraParams: MutableMap<String, Any> = mutableMapOf()

    // 来源
    private var source: String = ""

    // 解锁信息
    private var unlockPosition = 0
    private var unlockCallback: ChapterUnlockContract.OnUnlockListener? = null

    // 是否显示免广卡
    private var showNoAdCard = true

    /**
     * Null until the first sku result with at least one item.
     */
    internal var skuList: List<JLPurchaseSkuBookCoins>? = null

    private var noAdSkuList: List<JLPurchaseSkuBookCoins>? = null

    private var disposables = CompositeDisposable()
    private val coinViewModel: BookCoinViewModel by lazy {
        ViewModelProvider(this).get(BookCoinViewModel::class.java)
    }
    private var purchaseModel: JLPurchaseModel? = null
    private var skuAdapter: SkuAdapter? = null

    /**
     * Created on first access with the current fullScreen and this.view. The first access is the
     * SkuAdapter constructor in onViewCreated, so fullScreen must already be set and the view must
     * exist by then.
     */
    internal val couponHelper: CouponAnimHelper by lazy {
        CouponAnimHelper(fullScreen).apply { bindViews(this@BookCoinPayDialog.view) }
    }

    private var couponRegistered = false
    private var couponJob: Job? = null

    internal var noAdCountdownJob: Job? = null
    internal var firstDiscountJob: Job? = null
    /**
     * Set when a subscription purchase waits for login, and read in the next onResume.
     */
    private var awaitingLogin = false
    private var selectedSku: JLPurchaseSkuBookCoins? = null
    private var selectedCoupon: JLPurchaseCouponInfo? = null
    /**
     * True while a purchase flow is in progress. It is set only through setLoading.
     */
    private var paused = false
    private var refreshPending = false


    override fun getLayoutId(): Int {
        return R.layout.dialog_book_coin_pay
    }

    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            // 系统栏状态变化时重新隐藏导航栏
            decorView.setOnSystemUiVisibilityChangeListener {
                // The hide-navigation flags are reapplied on every system bar change, so the
                // navigation bar stays hidden.
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.5f
            // Full screen fills the height. Otherwise the window wraps its content at the bottom.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onClick(v: View?) {
        // canClickView returning true means the click is ignored. That covers a null view, a
        // repeat tap within 1000 ms, or a running coupon animation.
        if (canClickView(v)) {
            return
        }
        if (v == ivClose) {
            trackEvent("click_close")
            dismissAllowingStateLoss()
        } else if (v == clWait && tvRetry.visibility == View.VISIBLE) {
            pbLoading.visibility = View.VISIBLE
            tvRetry.visibility = View.GONE
            fetchSkuList()
        } else if (v == ivSubsBack) {
            trackSubsRule("back")
            clSubsTips?.visibility = View.GONE
        } else if (v == ivNoAdTips) {
            val toast = Toast.makeText(context, R.string.joy_no_ad_card_003, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else if (v == clCouponContainer) {
            activity?.supportFragmentManager?.let { fm ->
                BookCoinCouponDialog.show(fm, 0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Android requires requestFeature before window content is added, so it must come before
        // super.onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * The timers, pending requests, purchase model and coupon listener are released here, not on
     * dismiss.
     */
    override fun onDestroy() {
        super.onDestroy()
        noAdCountdownJob?.cancel()
        noAdCountdownJob = null
        firstDiscountJob?.cancel()
        firstDiscountJob = null
        couponJob?.cancel()
        couponJob = null
        disposables.clear()
        purchaseModel = null
        CouponDelegate.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // awaitingLogin is consumed once, on the first resume after the login screen. The purchase
        // continues only if the user is logged in, has no no-ad cards left, and the selected skuId
        // is still among the subscription offers after a forced refresh. Otherwise the selection
        // is cleared with a toast.
        if (awaitingLogin) {
            awaitingLogin = false
            if (Account2.isLoggedIn()) {
                coinViewModel.fetchSkuList(true) {
                    if (!JLBillingDataHandler.instance.hasNoAdCardsRemain()) {
                        val sku = JLBillingDataHandler.instance.getSubsOfferCoins().firstOrNull { it.skuId == selectedSku?.skuId }
                        if (sku != null) {
                            purchaseSelectedSku()
                        }
                    } else {
                        selectedSku = null
                        LiteratureToastUtils.showTextToast(context, ResUtils.getString(R.string.joy_no_ad_card_043))
                    }
                }
            } else {
                selectedSku = null
                LiteratureToastUtils.showTextToast(context, ResUtils.getString(R.string.joy_no_ad_card_042))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var needRefresh = false
        // An expired first_discount2 stage is moved to first_discount2_done and the handler is
        // reset. needRefresh then forces a fresh sku fetch below.
        if (JLBillingDataHandler.instance.getBillingPurchaseStage() == "first_discount2") {
            if (JLBillingDataHandler.instance.getFirstDiscountRemainSeconds() <= 0) {
                needRefresh = true
                JLBillingDataHandler.instance.reset()
                JLBillingDataHandler.instance.setBillingPurchaseStage("first_discount2_done")
            }
        }

        // 商品数量为 1~4 个时固定容器高度
        val coinSize = JLBillingDataHandler.instance.getOfferCoins().size
        // A container with 1 to 4 offers gets a fixed 315 dp height. Zero or more than four offers
        // keep the layout height.
        if (coinSize in 1..4) {
            clContainer.layoutParams.height = DensityUtils.dpToPx(315f)
        }

        extraParams["source"] = source
        // Book and chapter ids are tracked only outside the me_tab source.
        if (source != "me_tab") {
            extraParams["book_id"] = bookId
            extraParams["chapter_id"] = chapterId
        }

        // The step order matters. skuList is assigned before updateFirstDiscount reads it.
        // initNoAdCardUi runs before initCouponsUi because the coupon offset depends on
        // clNoAdCardInfo visibility and noAdSkuList.
        coinViewModel.getSkuInfoLiveData().observe(this, { result ->
            if (result != null && !result.skuList.isNullOrEmpty()) {
                skuList = result.skuList
                clWait.visibility = View.GONE
                clContent.visibility = View.VISIBLE
                // The sku ids are joined with commas, for example "a,b,c", for the product_name
                // parameter.
                val sb = StringBuilder()
                skuList?.forEach { sku ->
                    if (sb.isNotEmpty()) {
                        sb.append(",")
                    }
                    sb.append(sku.skuId)
                }
                extraParams["product_name"] = sb.toString()

                initPurchaseModel(true)
                updateFirstDiscount()
                initNoAdCardUi()
                initCouponsUi()
                skuAdapter?.setNewData(skuList)
                trackEvent("show")
                coinViewModel.syncPanelShow(this.view, bookId)
            } else {
                pbLoading.visibility = View.GONE
                tvRetry.visibility = View.VISIBLE
                trackEvent("show")
                coinViewModel.syncPanelShow(this.view, bookId)
            }
        })

        rvSku.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        skuAdapter = SkuAdapter(mutableListOf(), couponHelper)
        skuAdapter?.setOnItemClickListener { _, _, position ->
            if (canClickView(rvSku)) {
                return@setOnItemClickListener
            }
            val sku = skuAdapter?.getItem(position)
            sku?.let { onSkuSelected(it) }
        }
        rvSku.adapter = skuAdapter

        tvBookCoinNum.text = BookCoinDelegate.getBalance().toString()
        tvBookCoinNum2?.text = BookCoinDelegate.getBalance().toString()


        clWait.visibility = View.VISIBLE
        clContent.visibility = View.GONE

        // The fetch starts after the observer is registered, so its result is delivered here.
        fetchSkuList(needRefresh)

        ivClose.setOnClickListener(this)
        clWait.setOnClickListener(this)
    }

    /**
     * The purchase model is created once per dialog. A forced call happens on every sku result: it
     * restarts listening when the session id is reset and queries owned subscriptions.
     */
    private fun initPurchaseModel(force: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(source, object : JLPurchaseModel.PurchaseCallback {
                override fun onServiceUnavailable() {
                    setLoading(false)
                    ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_018))
                }

                override fun onPurchaseSuccess(skuId: String?, orderId: String?, purchaseData: String?) {
                    // The callback's skuId is matched against the selection first. A different id
                    // is looked up in the handler, with null mapped to "".
                    val sku = if (selectedSku?.skuId == skuId) {
                        selectedSku
                    } else {
                        JLBillingDataHandler.instance.findSkuById(skuId ?: "")
                    }
                    handlePurchaseResult(skuId, orderId, purchaseData, sku, selectedCoupon)
                }

                override fun onPurchaseFailed(skuId: String?, errorCode: BillingResponseCode) {
                    setLoading(false)
                    ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_017))
                }

                override fun onPurchaseCancelled(skuId: String?) {
                    setLoading(false)
                    ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_019))
                }
            })

            purchaseModel?.setPageInfo(source, bookId.toInt(), chapterId)
        }

        if (force) {
            if (JLBillingDataHandler.instance.resetSessionId()) {
                purchaseModel?.stopBillingListening()
            }
            if (JLBillingDataHandler.instance.hasSkuOfType("subs")) {
                purchaseModel?.queryItemOwnedPurchases()
            }
        }

        SubscriptionTracker.setExtraParams(mapOf(
            "type3" to 0,
            "event" to (PurchaseActDelegate.getEntity()?.weekDay ?: "0")))
    }

    private fun fetchSkuList(forceRefresh: Boolean = false) {
        // If the online sku list is already filled, go straight to the view model. Otherwise load
        // the purchase config first, and fetch skus only after updateOnlineSkuIds has stored the
        // ids.
        if (!JLBillingDataHandler.instance.isOnlineSkuListEmpty()) {
            coinViewModel.fetchSkuList(forceRefresh) {
            }
            return
        }
        // Each callback removes this disposable from disposables once it runs, so onDestroy only
        // has pending requests left to clear.
        var onlineObservable: Disposable? = null
        onlineObservable = BookCoinRepository().getPurchaseConfig()
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribe({
                it.data?.apply {
                    tvBookCoinNum.text = coinBalance.toString()
                    tvBookCoinNum2?.text = coinBalance.toString()
                    BookCoinDelegate.updateBalance(coinBalance)
                    BookCoinDelegate.setOrderNum(orderNum)
                    BookCoinDelegate.setShortUnlocked(isShortUnlocked)

                    VirtualSerialManager.setConfig(virtualSerialConfig)
                    UnlockTicketDelegate.setAccount(unlockTicketAccount)
                    RateManager.setReady(canShowUserRate)
                    ShortTrailerManager.setOpenTrailerByDeeplink(shortTrailerShow)

                    JLBillingDataHandler.instance.setNoAdCardsRemainExpireAt(noAdCardRemainExpireAt)
                    JLBillingDataHandler.instance.setNoAdCardsExpireIn(noAdCardRemainDur)
                    noAdCardsProducts?.forEach {
                        // Only products with productType 1 receive originProductId.
                        if (it.productType == 1) {
                            it.originProductId = originProductId
                        }
                    }

                    // The list holds no-ad sku ids (a null id becomes "") plus vipProductIds. When
                    // noAdCardsProducts is null, the list is null and vipProductIds are not passed
                    // either.
                    var vipProducts: MutableList<String>? = noAdCardsProducts?.map { it.skuId ?: "" }?.toMutableList()
                    vipProductIds?.let {
                        vipProducts?.addAll(it)
                    }

                    JLBillingDataHandler.instance.updateOnlineSkuIds(
                        skuList,
                        vipProducts
                    ) { _, _ ->
                        coinViewModel.fetchSkuList()
                    }
                } ?: kotlin.run {
                    // A response without data shows the retry state, the same as a request error.
                    pbLoading.visibility = View.GONE
                    tvRetry.visibility = View.VISIBLE
                }
                onlineObservable?.apply { disposables.remove(this) }
            }, {
                pbLoading.visibility = View.GONE
                tvRetry.visibility = View.VISIBLE
                onlineObservable?.apply { disposables.remove(this) }
            })
        onlineObservable?.apply { disposables.add(this) }
    }

    /**
     * Does nothing when the state is unchanged. Leaving the loading state runs any refresh that
     * refreshSkuList deferred while a purchase was in progress.
     */
    private fun setLoading(loading: Boolean) {
        if (paused == loading) {
            return
        }
        paused = loading
        if (!paused && refreshPending) {
            refreshPending = false
            refreshSkuList()
        }
    }

    /**
     * While a purchase is loading, the refresh is only flagged in refreshPending.
     * setLoading(false) replays it, so the list is never rebuilt under an open billing flow.
     */
    private fun refreshSkuList() {
        if (paused) {
            refreshPending = true
            return
        }
        initCouponsUi()
        skuAdapter?.notifyDataSetChanged()
    }

    private fun selectSku(pos: Int) {
        noAdSkuList?.getOrNull(pos)?.let { sku ->
            selectedSku = sku
            // Subscription products with productType 2 need an account. The purchase resumes from
            // onResume after login instead of starting here.
            if (sku.productType == 2 && !Account2.isLoggedIn()) {
                context?.let {
                    awaitingLogin = true
                    ActivityLauncher.startLogin(it, "subscribe")
                }
            } else {
                purchaseSelectedSku()
            }
        }
    }

    /**
     * The flow emits leftSec down to 1, one value per second. For leftSec = 3 it emits 3, 2, 1,
     * about 3 s in total. The bar is hidden only on normal completion, not on cancellation. The
     * tip text is set once below.
     */
    private fun updateFirstDiscount() {
        val leftSec = JLBillingDataHandler.instance.getFirstDiscountRemainSeconds()
        // Each sku result calls this again, so the previous countdown is cancelled first.
        firstDiscountJob?.cancel()
        val stage = JLBillingDataHandler.instance.getBillingPurchaseStage()
        if (BookCoinFirstV2Dialog.DISCOUNT_STAGES.contains(stage) && leftSec > 0) {
            firstDiscountJob = flow {
                var remain = leftSec
                while (remain > 0) {
                    emit(remain)
                    delay(1000L)
                    remain--
                }
            }.flowOn(Dispatchers.Default).onCompletion {
                if (it == null) {
                    fl_first_discount_bar?.visibility = View.GONE
                }
            }.onEach {
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    firstDiscountJob?.cancel()
                    return@onEach
                }
            }.flowOn(Dispatchers.Main).launchIn(FlowScope(this@BookCoinPayDialog, Lifecycle.Event.ON_DESTROY))

            fl_first_discount_bar?.visibility = View.VISIBLE
            // These defaults are used when skuList has no sku of the matching type.
            val discount = skuList?.firstOrNull { it.type == "103" }?.discountOff ?: 42
            val price = skuList?.firstOrNull { it.type == "101" }?.gpSkuPrice ?: "$2.99"
            // Only these two stages restyle the bar. Other discount stages show it with its
            // existing text.
            if (stage == "first_discount2") {
                fl_first_discount_bar?.setBackgroundResource(R.drawable.shape_gift_first_bar_bg)
                iv_first_discount_icon?.visibility = View.GONE
                val discountStr = ResUtils.formatString(R.string.joy_first_discount_v2_007, "$discount%", price)
                val spanableStr = TextSpanUtil.highlightText(discountStr, "$discount%", "#FFFFFF", "#FFE829")
                tv_first_discount_tips?.setText(spanableStr, TextView.BufferType.SPANNABLE)
            } else if (stage == "first_discount3") {
                fl_first_discount_bar?.setBackgroundResource(R.drawable.shape_gift_bonus_bar_bg)
                iv_first_discount_icon?.visibility = View.VISIBLE
                val discountStr = ResUtils.formatString(R.string.joy_first_discount_v2_008, price)
                val spanableStr = TextSpanUtil.highlightText(discountStr, ResUtils.getString(R.string.joy_first_discount_v2_009), "#FFFFFF", "#FFE829")
                tv_first_discount_tips?.setText(spanableStr, TextView.BufferType.SPANNABLE)
            }
        } else {
            fl_first_discount_bar?.visibility = View.GONE
        }
    }

    private fun initNoAdCardUi() {
        noAdSkuList = JLBillingDataHandler.instance.getSubsOfferCoins()
        // The no-ad card section needs the caller's flag, the feature switch and at least one
        // subscription offer. Otherwise the plain coin title is restored.
        if (showNoAdCard && JLBillingDataHandler.instance.isNoAdCardEnabled() && !noAdSkuList.isNullOrEmpty()) {
            clNoAdCardInfo?.visibility = View.VISIBLE
            clBookCoinTitle?.visibility = View.VISIBLE
            tvTitleBalance?.visibility = View.GONE
            tvBookCoinNum?.visibility = View.GONE
            tvTitle?.text = ResUtils.getString(R.string.joy_no_ad_card_010)
            ivNoAdTips?.setOnClickListener(this)
            val subAdapter = SubDlgSkuAdapter(noAdSkuList, if (LanguageManager.isEnglishOrSpanish()) R.layout.item_book_coin_subs_sku else R.layout.item_book_coin_subs_sku_zh)
            subAdapter.setOnItemClickListener { _, _, pos ->
                if (canClickView(rvSubsSku)) {
                    return@setOnItemClickListener
                }
                selectSku(pos)
            }
            subAdapter.setOnClickCallback {
                if (canClickView(rvSubsSku)) {
                    return@setOnClickCallback
                }
                showSubsTips()
            }
            rvSubsSku?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            rvSubsSku?.adapter = subAdapter
            subAdapter.notifyDataSetChanged()

            // The remaining seconds are divided by 86400 to give whole days. For example, 200000 s
            // gives 2 days. Any positive value under 172800 s shows 1 day, and 0 shows 0 with the
            // same singular string.
            val leftMs = JLBillingDataHandler.instance.getNoAdCardsRemainSeconds()
            var day = (leftMs / (3600 * 24)).toInt()
            if (day <= 1 && leftMs > 0) {
                day = 1
            }
            if (day > 1) {
                tvNoAdBalance?.text = ResUtils.formatString(R.string.joy_no_ad_card_007, day)
            } else {
                tvNoAdBalance?.text = ResUtils.formatString(R.string.joy_no_ad_card_006, day)
            }

            val leftActSec = JLBillingDataHandler.instance.getNoAdCardsActRemainSeconds()
            // This counts leftActSec down once per second. Ticks update no view, and the job stops
            // with the fragment's ON_DESTROY.
            noAdCountdownJob = flow {
                var remain = leftActSec
                while (remain > 0) {
                    emit(remain)
                    delay(1000L)
                    remain--
                }
            }.flowOn(Dispatchers.Default).onCompletion {
            }.onEach {
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    noAdCountdownJob?.cancel()
                    return@onEach
                }
            }.flowOn(Dispatchers.Main).launchIn(FlowScope(this@BookCoinPayDialog, Lifecycle.Event.ON_DESTROY))

        } else {
            clNoAdCardInfo?.visibility = View.GONE
            clBookCoinTitle?.visibility = View.GONE
            tvTitleBalance?.visibility = View.VISIBLE
            tvBookCoinNum?.visibility = View.VISIBLE
            tvTitle?.text = ResUtils.getString(R.string.joy_coin_005)
        }
    }

    private fun showSubsTips() {
        clSubsTips?.visibility = View.VISIBLE
        ivSubsBack?.setOnClickListener(this)
        val ref = ResUtils.getString(R.string.joy_no_ad_card_041)
        val tips = ResUtils.formatString(R.string.joy_no_ad_card_040, ref)
        val span = TextSpanUtil.buildClickableText(tips, arrayOf(ref), arrayOf("https://support.google.com/googleplay/answer/7018481?"), "#1399FF", {
            trackSubsRule("link")
        })
        tv_subs_tip_3?.movementMethod = LinkMovementMethod.getInstance()
        tv_subs_tip_3?.setText(span, TextView.BufferType.SPANNABLE)
        trackSubsRule("show")
    }

    private fun isVideoSource(): Boolean {
        // Video sources are passed as shouldLogin to showPurchaseGuide, which skips the VIP and
        // ticket branches for them.
        return source == "short_trailer" || source == "video"
    }

    /**
     * Subscription purchases never carry a coupon, so the coupon status is cleared for tracking.
     */
    private fun purchaseSelectedSku() {
        val sku = selectedSku ?: return
        setLoading(true)
        trackEvent("click", mapOf("sku_id" to (sku.skuId ?: "")))
        SubscriptionTracker.setCouponStatus(null)
        startPurchase(sku)
    }

    private fun initCouponsUi() {
        // The coupon listener is registered once per dialog and removed in onDestroy.
        if (!couponRegistered) {
            CouponDelegate.refreshStaleData()
            CouponDelegate.addListener(this, this)
            couponRegistered = true
        }
        // Any previous coupon timer is cancelled, so repeated refreshes never run two timers.
        couponJob?.cancel()
        couponJob = null
        var leftSec = 0L
        if (CouponDelegate.hasPurchaseCoupon()) {
            clCouponContainer.visibility = View.VISIBLE
            clCouponContainer.setOnClickListener(this)
            val coupon = CouponDelegate.getSelectedCoupon()
            leftSec = if (coupon != null) CouponDelegate.getPurchaseCouponLeftSec(coupon) else 0L
            couponHelper.setCouponInfo(coupon)

            var noAdHeight = 0
            // Full screen only: the coupon offset is 78 dp for the no-ad header plus 60 dp per
            // subscription sku. Two skus give 78 + 120 = 198 dp, converted to px.
            if (fullScreen) {
                if (clNoAdCardInfo?.visibility == View.VISIBLE) {
                    noAdHeight = DimenUtils.dpToPx(78)
                    val skuSize = noAdSkuList?.size ?: 0
                    noAdHeight += skuSize * DimenUtils.dpToPx(60f)
                }
                couponHelper.setPendingOffset(noAdHeight)
            }
        } else {
            clCouponContainer.visibility = View.GONE
        }
        // The timer runs only when the selected coupon still has time left.
        if (leftSec > 0L) {
            couponJob = CouponDelegate.startCouponTimer(this, leftSec, {
                couponSelected_timer?.text = ResUtils.formatString(R.string.joy_coin_036, it)
            }, {
                couponJob?.cancel()
                couponJob = null
            })
        }
    }

    internal fun canClickView(v: View?) : Boolean {
        if (v == null) {
            return true
        }
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return true
        }
        return couponHelper.isAnimating()
    }

    /**
     * Loading starts before the coupon is resolved. selectedCoupon is kept so onPurchaseSuccess
     * can pass it to verification.
     */
    internal fun onSkuSelected(sku: JLPurchaseSkuBookCoins) {
        setLoading(true)
        selectedSku = sku
        selectedCoupon = couponHelper.getCouponForSku(sku)
        SubscriptionTracker.setCouponStatus(couponHelper.getStateAndMaxDiscount())
        startPurchaseWithCoupon(sku)
    }

    private fun startPurchaseWithCoupon(sku: JLPurchaseSkuBookCoins) {

        initPurchaseModel(false)

        // Coin purchases look up the product with the default type, and subscriptions pass "subs".
        val skuEntity = JLBillingDataHandler.instance.findRaisePriceProduct(sku.skuId ?: "")
        val price = JLBillingDataHandler.instance.formatSkuPrice(skuEntity)

        val couponId = selectedCoupon?.couponId

        if (NetworkUtils.checkNetworkAvailable()) {
            val serviceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            if (skuEntity == null || serviceUnavailable) {
                val trackerKey = if (serviceUnavailable) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty"
                SubscriptionTracker.logSubscriptionPage(trackerKey, source, sku.skuId,
                    gpSkuPrice = price, bookId = bookId.toInt(), chapterId = chapterId, discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0)
                setLoading(false)
                ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_018))
            }
            skuEntity?.let {
                SubscriptionTracker.logSubscriptionPage("gp_purchase_click", source, sku.skuId,
                    gpSkuPrice = price, bookId = bookId.toInt(), chapterId = chapterId, discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0)
                purchaseModel?.launchPurchase(activity, it, it.productType, price, couponId, bookId.toInt(),
                    chapterId, discountType = sku.discountStatus, price = sku.bonusAmount, purchaseType = 0
                )
            }
        } else {
            SubscriptionTracker.logSubscriptionPage("gp_purchase_click_net_error", source, sku.skuId,
                gpSkuPrice = price, bookId = bookId.toInt(), chapterId = chapterId, discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0)
            setLoading(false)
            ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_007))
        }
    }

    private fun startPurchase(sku: JLPurchaseSkuBookCoins) {

        initPurchaseModel(false)


        val skuEntity = JLBillingDataHandler.instance.findRaisePriceProduct(sku.skuId ?: "", "subs")
        val price = JLBillingDataHandler.instance.formatSkuPrice(skuEntity)

        if (NetworkUtils.checkNetworkAvailable()) {
            val serviceUnavailable = purchaseModel?.isServiceUnavailable() ?: false
            if (skuEntity == null || serviceUnavailable) {
                val trackerKey = if (serviceUnavailable) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty"
                SubscriptionTracker.logSubscriptionPage(trackerKey, source, sku.skuId,
                    gpSkuPrice = price, bookId = bookId.toInt(), chapterId = chapterId, discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0)
                setLoading(false)
                ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_018))
            }
            skuEntity?.let {
                SubscriptionTracker.logSubscriptionPage("gp_purchase_click", source, sku.skuId,
                    gpSkuPrice = price, bookId = bookId.toInt(), chapterId = chapterId, discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0)
                purchaseModel?.launchPurchase(activity, it, it.productType, price, null, bookId.toInt(),
                    chapterId, discountType = sku.discountStatus, price = sku.bonusAmount, purchaseType = 0)
            }
        } else {
            SubscriptionTracker.logSubscriptionPage("gp_purchase_click_net_error", source, sku.skuId,
                gpSkuPrice = price, bookId = bookId.toInt(), chapterId = chapterId, discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0)
            setLoading(false)
            ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_007))
        }
    }

    private fun handlePurchaseResult(
        skuId: String?,
        orderId: String?,
        purchaseData: String?,
        sku: JLPurchaseSkuBookCoins?,
        coupon: JLPurchaseCouponInfo?
    ) {
        // A null skuId skips verification, and the loading state is left as it is.
        if (skuId != null) {
            val purchasedSku = sku ?: selectedSku
            if (purchasedSku?.skuType == "subs") {
                // 订阅商品：免广卡
                purchaseModel?.verifySubsPurchase(bookId.toInt(), skuId, chapterId, purchaseData, orderId, source, sku) { success, _, _, _, _, expireIn ->
                    if (success) {
                        // A verified subscription with a null or non-positive expireIn keeps the
                        // dialog open and only shows a toast.
                        if ((expireIn ?: 0L) <= 0L) {
                            setLoading(false)
                            LiteratureToastUtils.showTextToast(context, ResUtils.getString(R.string.joy_no_ad_card_048))
                        } else {
                            if (BookCoinNotiBonusDialog.canShow()) {
                                RxEventBus.getInstance().post("RX_ENABLE_NOTI_BONUS", unlockPosition.toString())
                            } else {
                                context?.let { BookCoinNoAdCardsDialog.showSuccessOrLogin(it) }
                            }
                            BookCoinDelegate.updateBalance(BookCoinDelegate.getBalance(), 1)
                            JLBillingDataHandler.instance.setNoAdCardsExpireIn(expireIn ?: 0L)
                            // The expiry is stored as an absolute time, System.currentTimeMillis()
                            // plus expireIn.
                            JLBillingDataHandler.instance.setNoAdCardsRemainExpireAt(System.currentTimeMillis() + (expireIn ?: 0L))
                            RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "FreeCard")
                            unlockCallback?.onUnlockSuccess()
                            dismissAllowingStateLoss()
                        }
                    } else {
                        setLoading(false)
                        ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_017))
                    }
                }
                return
            }
            // 书币数 = 商品奖励 + 优惠券额外奖励
            var coin = purchasedSku?.totalRewardCount ?: 0
            val relateProduct = coupon?.getRelateProduct(purchasedSku?.skuId)
            if (relateProduct != null) {
                coin += relateProduct.extraCount
            }
            purchaseModel?.verifyInAppPurchase(bookId.toInt(), skuId, chapterId, purchaseData, orderId, source, sku, coupon?.couponId) { success, _, _, orderNo, _, balance, result ->
                if (success) {
                    context?.also { ctx ->
                        if (result?.stackUpCoinsInfo != null) {
                            StackUpCoinsHolder.setInfo(result.stackUpCoinsInfo)
                            (ctx as FragmentActivity?)?.supportFragmentManager?.let { fm ->
                                BookCoinStackUpDialog.show(fm, result.stackUpCoinsInfo, coin,
                                    result.stackUpCoinsInfo?.source ?: "purchase", bookId, chapterId)
                            }
                        } else {
                            // A true result means firstPayUnlockTicket shows its follow-up
                            // asynchronously, so nothing else is shown here.
                            if (!firstPayUnlockTicket(ctx, skuId, orderNo, coin)) {
                                if (BookCoinNotiBonusDialog.canShow()) {
                                    RxEventBus.getInstance().post("RX_ENABLE_NOTI_BONUS", unlockPosition.toString())
                                } else {
                                    showPurchaseGuide(ctx, isVideoSource(), coin, skuId, orderNo)
                                }
                            }
                        }
                    }
                    // Runs right after the follow-up dialogs are requested, even when context is
                    // null. It updates the balance, consumes the coupon and dismisses this dialog.
                    onCoinPurchaseFinished(balance, coupon)
                } else {
                    setLoading(false)
                    ToastUtils.showToast(ResUtils.getString(R.string.joy_coin_017))
                }
            }
        }
    }

    /**
     * 首次充值时尝试发放解锁票，已处理返回 true
     */
    private fun firstPayUnlockTicket(context: Context, sku: String?, orderId: String?, coin: Int): Boolean {
        // The ticket applies only when no earlier order is recorded and the first-pay reward has
        // not been received.
        if (BookCoinDelegate.getOrderNum() != 0) {
            return false
        }
        if (UnlockTicketDelegate.hasReceivedFirstPay()) {
            return false
        }
        // Without a FragmentActivity this returns false, and the caller shows its own guide
        // instead.
        val fm = (context as? FragmentActivity)?.supportFragmentManager ?: return false
        UnlockTicketDelegate.checkFirstPayReward { success ->
            if (success) {
                UnlockTicketFirstPayDialog.show(fm, sku, coin)
            } else if (BookCoinNotiBonusDialog.canShow()) {
                RxEventBus.getInstance().post("RX_ENABLE_NOTI_BONUS", unlockPosition.toString())
            } else {
                showPurchaseGuide(context, isVideoSource(), coin, sku, orderId)
            }
        }
        return true
    }

    private fun onCoinPurchaseFinished(balance: Int?, coupon: JLPurchaseCouponInfo?) {
        // A null balance from verification keeps the locally known balance.
        val newBalance = balance ?: BookCoinDelegate.getBalance()
        BookCoinDelegate.updateBalance(newBalance, 1)
        CouponDelegate.consumeCoupon(coupon)
        JLBillingDataHandler.instance.reset()
        RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
        dismissAllowingStateLoss()
    }

    /**
     * Spending coins re-renders coupons and skus, deferred if a purchase is loading.
     */
    override fun onCoinSpent(coinType: Int) {
        refreshSkuList()
    }

    private fun trackSubsRule(action: String) {
        EventReporter.reportValue("read_subscrible_rule_pop", "action", action)
    }

    internal fun trackEvent(action: String, extra: Map<String, Any?>? = null) {
        // The copy keeps per-event keys out of extraParams. extra overrides the base keys, and the
        // coupon keys written after it override both.
        val params = LinkedHashMap<String, Any?>(extraParams)
        params["action"] = action
        params["type"] = JLBillingDataHandler.instance.getTrackType()
        params["type2"] = JLBillingDataHandler.instance.getPurchaseStage()
        params["type3"] = 0
        params["balance"] = BookCoinDelegate.getBalance()
        params["event"] = PurchaseActDelegate.getEntity()?.weekDay ?: "0"
        if (!extra.isNullOrEmpty()) {
            params.putAll(extra)
        }
        couponHelper.getStateAndMaxDiscount().let {
            params["coupon_status"] = it.first
            it.second?.let { v -> params["coupon_number"] = v }
        }
        EventReporter.reportPath("subscription_page", params)
    }

}
