package com.daltedex.literaturemodule.coin

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.jlpurchase.model.JLStackUpCoinsInfo
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.StackUpCoinsHolder
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.ToastUtils as CoinRewardToastHelper
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate

import kotlinx.android.synthetic.main.dialog_purchase_stack_up.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class BookCoinStackUpDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {
        fun show(
            manager: FragmentManager?,
            stackUpInfo: JLStackUpCoinsInfo?,
            amount: Int,
            source: String,
            bookId: Long?,
            chapterId: Int,
            extraAmount: Int = 0,
            dismissCallback: ((Boolean) -> Unit)? = null
        ) = showDialog(manager, stackUpInfo, amount, source, bookId, chapterId, extraAmount, dismissCallback)

        fun showDialog(
            manager: FragmentManager?,
            stackUpInfo: JLStackUpCoinsInfo?,
            amount: Int,
            source: String,
            bookId: Long?,
            chapterId: Int,
            extraAmount: Int = 0,
            dismissCallback: ((Boolean) -> Unit)? = null
        ) {
            // A null manager or info returns without showing anything, and dismissCallback is
            // never invoked in that case.
            if (manager == null || stackUpInfo == null) {
                return
            }
            // The server's step picks the tier that can be bought now. targetSku is null when step
            // is past the end of skuList.
            var selectedIndex = stackUpInfo.step
            val dialog = BookCoinStackUpDialog().apply {
                this.stackUpInfo = stackUpInfo
                this.amount = amount
                this.extraAmount = extraAmount
                this.selectedIndex = selectedIndex
                this.source = source
                // Narrowed to Int for reporting and billing calls. A null book id becomes 0.
                this.bookId = bookId?.toInt() ?: 0
                this.chapterId = chapterId
                this.targetSku = stackUpInfo.skuList?.getOrNull(selectedIndex)
                this.dismissCallback = dismissCallback
            }
            dialog.show(manager, "BookCoinStackUpDialog")
        }
    }

    private var bookId: Int = 0
    private var chapterId: Int = 0
    private var stackUpInfo: JLStackUpCoinsInfo? = null
    private var targetSku: JLPurchaseSkuBookCoins? = null
    private var amount: Int = 0
    private var extraAmount: Int = 0
    private var selectedIndex: Int = 0
    private var countdownFinished: Boolean = false
    private var countDownJob: Job? = null
    private var remainTime: Long = 0L
    private var dismissResult = false
    private var dismissCallback: ((Boolean) -> Unit)? = null
    private var purchasing: Boolean = false
    private var purchaseSuccess: Boolean = false
    private var purchaseModel: JLPurchaseModel? = null

    private var source: String = ""
    private val purchaseTag = "stackup"

    /**
     * Dismissal is held back while a purchase is in flight. Both the countdown end and every
     * purchase outcome call this, so whichever finishes last closes the dialog.
     */
    private fun dismissIfCountdownDone() {
        if (countdownFinished && !purchasing) {
            dismissAllowingStateLoss()
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_purchase_stack_up

    override fun setupWindow() {
        val win = dialog?.window ?: return
        applyWindowStyle(win)

        win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = win.attributes
        lp.dimAmount = 0.8f
    }

    override fun onClick(v: View?) {
        // Taps within 1000 ms of the previous one are dropped before reporting, so no click event
        // is sent for them.
        if (DoubleClickChecker.isDoubleClick(1000L, v)) {
            return
        }
        var action = ""
        when (v?.id) {
            R.id.iv_close, R.id.iv_close_2 -> {
                action = "close"
                dismissAllowingStateLoss()
            }
            R.id.btn_sku_1, R.id.cl_sku_1 -> {
                action = "button"
                selectSku(0)
            }
            R.id.btn_sku_2, R.id.cl_sku_2 -> {
                action = "button"
                selectSku(1)
            }
            R.id.btn_sku_3, R.id.cl_sku_3 -> {
                action = "button"
                selectSku(2)
            }
        }
        // Sent for every click that got past the double-click check. action stays empty for ids
        // not matched above, and times and skuid always describe the step tier, not the tapped
        // card.
        EventReporter.reportPath(
            "stack_up_pop_click",
            hashMapOf(
                "source" to source,
                "bookid" to bookId,
                "chapterid" to chapterId,
                "times" to selectedIndex,
                "skuid" to (targetSku?.skuId ?: ""),
                "lefttime" to remainTime,
                "action" to action
            )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Runs before super inflates the layout, so the no-title feature is requested before the
        // dialog content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        countDownJob?.cancel()
        countDownJob = null
        // Fired once, then cleared, so a second onDismiss cannot repeat it. The value is true only
        // when a purchase succeeded and the server returned no further stack-up info.
        dismissCallback?.invoke(dismissResult)
        dismissCallback = null
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read once for the lefttime field of both events. The countdown does not update it.
        remainTime = StackUpCoinsHolder.getInfo()?.remainTime ?: 0L
        // These fields are set through apply in showDialog and are not kept in arguments. A
        // recreated instance has null info and closes itself here.
        if (stackUpInfo == null) {
            dismissAllowingStateLoss()
            return
        }

        // A positive amount means this dialog follows a purchase (handlePurchaseSuccess passes the
        // bought coin count). The reward header is shown, and the top close button is used instead
        // of iv_close_2.
        if (amount > 0) {
            tv_amount?.text = "+$amount"
            cl_top?.visibility = View.VISIBLE
            bg_light?.visibility = View.VISIBLE
            iv_purchase_success?.visibility = View.VISIBLE
            iv_close?.visibility = View.VISIBLE
            iv_close_2?.visibility = View.GONE
            if (extraAmount > 0) {
                tv_extra_amount?.visibility = View.VISIBLE
                tv_extra_amount?.text = ResUtils.formatString(R.string.joy_coin_081, extraAmount)
            } else {
                tv_extra_amount?.visibility = View.GONE
            }
        } else {
            cl_top?.visibility = View.GONE
            bg_light?.visibility = View.GONE
            iv_purchase_success?.visibility = View.GONE
            iv_close?.visibility = View.GONE
            iv_close_2?.visibility = View.VISIBLE
        }

        clContainer?.let {
            val clContainerLp = it.layoutParams as ConstraintLayout.LayoutParams
            // The card sits lower when the reward header is visible: 0.64 with a reward, 0.44
            // without.
            clContainerLp.verticalBias = if (amount > 0) 0.64f else 0.44f
            it.layoutParams = clContainerLp
        }
        tv_this_time?.let {
            val tvThisTimeLp = it.layoutParams as ConstraintLayout.LayoutParams
            // Pins tv_this_time above the buyable card. For a step outside 0..2 the anchor is 0,
            // and the constraints from the layout are kept.
            val anchorView = when (selectedIndex) {
                0 -> R.id.cl_sku_1
                1 -> R.id.cl_sku_2
                2 -> R.id.cl_sku_3
                else -> 0
            }
            if (anchorView > 0) {
                tvThisTimeLp.startToStart = anchorView
                tvThisTimeLp.endToEnd = anchorView
                tvThisTimeLp.bottomToTop = anchorView
            }
            it.layoutParams = tvThisTimeLp
        }

        iv_close?.setOnClickListener(this)
        iv_close_2?.setOnClickListener(this)
        btn_sku_1?.setOnClickListener(this)
        btn_sku_2?.setOnClickListener(this)
        btn_sku_3?.setOnClickListener(this)
        cl_sku_1?.setOnClickListener(this)
        cl_sku_2?.setOnClickListener(this)
        cl_sku_3?.setOnClickListener(this)
        // May dismiss at once when no time remains. Binding below still runs on the closing view.
        initCountDown()
        bindSku1(stackUpInfo?.skuList?.getOrNull(0))
        bindSku2(stackUpInfo?.skuList?.getOrNull(1))
        bindSku3(stackUpInfo?.skuList?.getOrNull(2))

        EventReporter.reportPath(
            "stack_up_pop_show",
            hashMapOf(
                "source" to source,
                "bookid" to bookId,
                "chapterid" to chapterId,
                "times" to selectedIndex,
                "skuid" to (targetSku?.skuId ?: ""),
                "lefttime" to remainTime
            )
        )
    }

    private fun prepareModel(async: Boolean) {
        // Created once per dialog and reused for retries, so the callbacks below see this
        // instance's fields.
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(purchaseTag, object : JLPurchaseModel.PurchaseCallback {
                override fun onServiceUnavailable() {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                }

                override fun onPurchaseSuccess(skuId: String?, orderId: String?, token: String?) {
                    // Uses the dialog's sku when ids match. Otherwise it looks the sku up in the
                    // billing cache, with an empty id when skuId is null.
                    val sku = if (TextUtils.equals(skuId, targetSku?.skuId)) {
                        targetSku
                    } else {
                        JLBillingDataHandler.getInstance().findSkuById(skuId ?: "")
                    }
                    handlePurchaseSuccess(skuId, orderId, token, sku)
                }

                override fun onPurchaseFailed(purchaseToken: String?, code: BillingResponseCode) {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
                    // Clearing purchasing before the check lets a countdown that ended
                    // mid-purchase close the dialog now.
                    purchasing = false
                    dismissIfCountdownDone()
                }

                override fun onPurchaseCancelled(purchaseToken: String?) {
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_019))

                    purchasing = false
                    dismissIfCountdownDone()
                }

            })
            purchaseModel?.setSourceInfo(purchaseTag, bookId, chapterId)
        }
        if (async && JLBillingDataHandler.getInstance().hasSkuOfType()) {
            purchaseModel?.stopBillingListening()
        }
        SubscriptionTracker.setExtraParams(
            hashMapOf(
                "type3" to 0,
                "event" to (PurchaseActDelegate.getEntity()?.weekDay ?: "0")
            )
        )
    }

    private fun selectSku(index: Int) {
        // Only the card at the current step buys. Taps on other cards do nothing beyond the click
        // report.
        if (selectedIndex == index) {
            targetSku?.let {
                purchaseSku(it)
            }
        }
    }

    private fun purchaseSku(targetSku: JLPurchaseSkuBookCoins) {
        // Set before any exit so a countdown ending during the flow defers dismissal. Each early
        // exit below clears it and rechecks.
        purchasing = true
        prepareModel(false)
        val dataHandler = JLBillingDataHandler.getInstance()
        val skuDetail = dataHandler.getSkuDetails(targetSku.skuId ?: "")
        val offerToken = JLBillingDataHandler.getInstance().getSubscriptionOfferToken(skuDetail)
        val subscriptionTracker = SubscriptionTracker
        if (!NetworkUtils.checkNetworkAvailable()) {
            subscriptionTracker.logSubscriptionPage(
                "gp_purchase_click_net_error",
                purchaseTag,
                targetSku.skuId, offerToken = offerToken,
                bookId = bookId, chapterId = chapterId,
                discountStatus = targetSku.discountStatus,
                activityDiscount = targetSku.bonusAmount ?: 0
            )
            ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_007))
            purchasing = false
            dismissIfCountdownDone()
            return
        } else {
            val serviceUnEnable = purchaseModel?.isServiceUnavailable() ?: false
            if (skuDetail == null || serviceUnEnable) {
                val traceName = if (serviceUnEnable) {
                    "gp_purchase_service_not_ok"
                } else {
                    "gp_purchase_click_gp_sku_empty"
                }
                subscriptionTracker.logSubscriptionPage(
                    traceName,
                    purchaseTag,
                    targetSku.skuId, offerToken = offerToken,
                    bookId = bookId, chapterId = chapterId,
                    discountStatus = targetSku.discountStatus,
                    activityDiscount = targetSku.bonusAmount ?: 0
                )
                ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                purchasing = false
                dismissIfCountdownDone()
            }
            if (skuDetail != null) {
                subscriptionTracker.logSubscriptionPage(
                    "gp_purchase_click",
                    purchaseTag,
                    targetSku.skuId, offerToken = offerToken,
                    bookId = bookId, chapterId = chapterId,
                    discountStatus = targetSku.discountStatus,
                    activityDiscount = targetSku.bonusAmount ?: 0
                )
                // purchasing stays true until one of the PurchaseCallback methods or the reward
                // request clears it.
                purchaseModel?.launchPurchase(
                    activity, skuDetail, skuDetail.productType,
                    offerToken, discountId = null,
                    sourceId = bookId, sourceIndex = chapterId,
                    discountType = targetSku.discountStatus,
                    activityDiscount = targetSku.bonusAmount,
                    purchaseType = 0
                )
            }
        }
    }

    private fun initCountDown() {
        val leftSeconds = StackUpCoinsHolder.getInfo()?.remainTime ?: 0L
        if (leftSeconds <= 0L) {
            dismissAllowingStateLoss()
            return
        }
        // Collection is bound to this fragment's ON_DESTROY event.
        val flowScope = FlowScope(this, Lifecycle.Event.ON_DESTROY)
        // Emits leftSeconds down to 0 inclusive, one per second. For example, 3 gives 3, 2, 1, 0
        // over about three seconds. Counting runs on Default; onEach runs on Main because of the
        // later flowOn.
        countDownJob = flow {
            var countdown = leftSeconds
            while (countdown >= 0) {
                emit(countdown)
                delay(1000)
                countdown -= 1
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {
                // ignore
            }
            .onEach {
                tv_countdown?.text = DateTimeUtils.formatClock(it)
                // At zero the dialog closes only if no purchase is in flight. Otherwise the
                // purchase outcome closes it.
                if (it <= 0L) {
                    // Cancels its own collection from inside onEach, so nothing after the zero
                    // tick is handled.
                    countDownJob?.cancel()
                    countDownJob = null
                    countdownFinished = true
                    dismissIfCountdownDone()
                }
            }
            .flowOn(Dispatchers.Main)
            .launchIn(flowScope)
    }

    private fun bindSku1(sku1: JLPurchaseSkuBookCoins?) {
        if (sku1 != null) {
            tv_sku_1_amount?.text = "+${sku1.bookCoinsCount}"
            val sku1Discount = sku1.discountInfo
            if (sku1Discount.isNullOrBlank()) {
                tv_sku_1_discount?.visibility = View.GONE
            } else {
                tv_sku_1_discount?.visibility = View.VISIBLE
                tv_sku_1_discount?.text = "+$sku1Discount"
            }
            // The selected card uses light text on the selected background. All other cards use
            // the orange-on-plain style.
            if (selectedIndex == 0) {
                tv_sku_1_num?.setTextColor(Color.parseColor("#FFFDFB"))
                tv_sku_1_discount?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_1_amount?.setTextColor(Color.parseColor("#FFFFFF"))
                rl_sku_1_title?.setBackgroundResource(R.drawable.shape_fffdfb_r14)
                cl_sku_1?.setBackgroundResource(R.drawable.shape_stack_up_sku_bg_selected)
            } else {
                tv_sku_1_num?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_1_discount?.setTextColor(Color.parseColor("#F5F5F5"))
                tv_sku_1_amount?.setTextColor(Color.parseColor("#FF6800"))
                rl_sku_1_title?.setBackgroundResource(R.drawable.bg_stack_up_sku_title)
                cl_sku_1?.setBackgroundResource(R.drawable.shape_stack_up_sku_bg)
            }
            // Tiers below the step show joy_welfare_117 dimmed to 0.4. The step tier and higher
            // tiers show their price. For example, step 1 dims card 1 and prices cards 2 and 3.
            if (selectedIndex > 0) {
                btn_sku_1?.text = ResUtils.getString2(R.string.joy_welfare_117)
                btn_sku_1?.alpha = 0.4f
            } else {
                btn_sku_1?.text = sku1.gpSkuPrice
                btn_sku_1?.alpha = 1.0f
            }
        }
    }

    private fun bindSku2(sku2: JLPurchaseSkuBookCoins?) {
        if (sku2 != null) {
            tv_sku_2_amount?.text = "+${sku2.bookCoinsCount}"
            tv_sku_2_extra_amount?.text = "+${sku2.extraCount}"
            val sku2Discount = sku2.discountInfo
            if (sku2Discount.isNullOrBlank()) {
                tv_sku_2_discount?.visibility = View.GONE
            } else {
                tv_sku_2_discount?.visibility = View.VISIBLE
                tv_sku_2_discount?.text = "+$sku2Discount"
            }
            if (selectedIndex == 1) {
                tv_sku_2_num?.setTextColor(Color.parseColor("#FFFDFB"))
                tv_sku_2_discount?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_2_amount?.setTextColor(Color.parseColor("#FFFFFF"))
                tv_sku_2_extra_amount?.setTextColor(Color.parseColor("#FFFFFF"))
                rl_sku_2_title?.setBackgroundResource(R.drawable.shape_fffdfb_r14)
                cl_sku_2?.setBackgroundResource(R.drawable.shape_stack_up_sku_bg_selected)
                ll_sku_2_extra_info?.setBackgroundResource(R.drawable.shape_white_a60_r12)
                iv_sku_2_add?.setImageResource(R.drawable.ic_stack_up_add_dark)
            } else {
                tv_sku_2_num?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_2_discount?.setTextColor(Color.parseColor("#F5F5F5"))
                tv_sku_2_amount?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_2_extra_amount?.setTextColor(Color.parseColor("#FF6800"))
                rl_sku_2_title?.setBackgroundResource(R.drawable.bg_stack_up_sku_title)
                cl_sku_2?.setBackgroundResource(R.drawable.shape_stack_up_sku_bg)
                ll_sku_2_extra_info?.setBackgroundResource(R.drawable.shape_1aff6800_r12)
                iv_sku_2_add?.setImageResource(R.drawable.ic_stack_up_add_light)
            }
            if (selectedIndex > 1) {
                btn_sku_2?.text = ResUtils.getString2(R.string.joy_welfare_117)
                btn_sku_2?.alpha = 0.4f
            } else {
                btn_sku_2?.text = sku2.gpSkuPrice
                btn_sku_2?.alpha = 1.0f
            }
            // Tiers above the step get a lock icon, so only the step tier is both priced and
            // unlocked.
            if (selectedIndex < 1) {
                iv_sku_2_lock?.visibility = View.VISIBLE
            } else {
                iv_sku_2_lock?.visibility = View.GONE
            }
        }
    }

    private fun bindSku3(sku3: JLPurchaseSkuBookCoins?) {
        if (sku3 != null) {
            tv_sku_3_amount?.text = "+${sku3.bookCoinsCount}"
            tv_sku_3_extra_amount?.text = "+${sku3.extraCount}"
            // Uses the third couponList entry. When it is absent, the string template renders
            // "+null%".
            tv_sku_3_coupon?.text = "+${stackUpInfo?.couponList?.getOrNull(2)}%"
            val sku3Discount = sku3.discountInfo
            if (sku3Discount.isNullOrBlank()) {
                tv_sku_3_discount?.visibility = View.GONE
            } else {
                tv_sku_3_discount?.visibility = View.VISIBLE
                tv_sku_3_discount?.text = "+$sku3Discount"
            }
            if (selectedIndex == 2) {
                tv_sku_3_num?.setTextColor(Color.parseColor("#FFFDFB"))
                tv_sku_3_discount?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_3_amount?.setTextColor(Color.parseColor("#FFFFFF"))
                tv_sku_3_extra_amount?.setTextColor(Color.parseColor("#FFFFFF"))
                tv_sku_3_coupon?.setTextColor(Color.parseColor("#FFFFFF"))
                rl_sku_3_title?.setBackgroundResource(R.drawable.shape_fffdfb_r14)
                cl_sku_3?.setBackgroundResource(R.drawable.shape_stack_up_sku_bg_selected)
                ll_sku_3_extra_info?.setBackgroundResource(R.drawable.shape_white_a60_r12)
                iv_sku_3_add?.setImageResource(R.drawable.ic_stack_up_add_dark)
            } else {
                tv_sku_3_num?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_3_discount?.setTextColor(Color.parseColor("#F5F5F5"))
                tv_sku_3_amount?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_3_extra_amount?.setTextColor(Color.parseColor("#FF6800"))
                tv_sku_3_coupon?.setTextColor(Color.parseColor("#FF6800"))
                rl_sku_3_title?.setBackgroundResource(R.drawable.bg_stack_up_sku_title)
                cl_sku_3?.setBackgroundResource(R.drawable.shape_stack_up_sku_bg)
                ll_sku_3_extra_info?.setBackgroundResource(R.drawable.shape_1aff6800_r12)
                iv_sku_3_add?.setImageResource(R.drawable.ic_stack_up_add_light)
            }
            if (selectedIndex > 2) {
                btn_sku_3?.text = ResUtils.getString2(R.string.joy_welfare_117)
                btn_sku_3?.alpha = 0.4f
            } else {
                btn_sku_3?.text = sku3.gpSkuPrice
                btn_sku_3?.alpha = 1.0f
            }
            if (selectedIndex < 2) {
                iv_sku_3_lock?.visibility = View.VISIBLE
            } else {
                iv_sku_3_lock?.visibility = View.GONE
            }
        }
    }

    private fun handlePurchaseSuccess(
        skuId: String?,
        orderId: String?,
        token: String?,
        targetSku: JLPurchaseSkuBookCoins?
    ) {
        if (skuId == null) {
            return
        }
        // The parameter shadows the property, so the dialog's targetSku is only a fallback for the
        // reward counts. requestSkuBookCoins is still given the parameter, which may be null.
        val sku = targetSku ?: this@BookCoinStackUpDialog.targetSku
        sku?.totalRewardCount
        purchaseModel?.requestSkuBookCoins(
                bookId,
                skuId, chapterId,
                token,
                orderId,
                purchaseTag,
                targetSku,
                null,
                source = "store_coins"
            ) { success, _, _, _, _, coins, userGemCoins ->
                purchasing = false
                // purchasing is cleared first so either branch can dismiss.
                if (success) {
                    purchaseSuccess = true
                    AppStateCache.recordPurchaseTime(System.currentTimeMillis())
                    val balanceCoins = coins ?: BookCoinDelegate.getBalance()
                    BookCoinDelegate.updateBalance(balanceCoins, 5)
                    JLBillingDataHandler.getInstance().clearCachedSkus()
                    RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
                    var serverResult: JLStackUpCoinsInfo? = userGemCoins?.stackUpCoinsInfo
                    val bookCoinsCount : Int = sku?.bookCoinsCount ?: 0
                    val extraCount: Int = sku?.extraCount ?: 0
                    // With no new stack-up info from the server, the chain ends: the holder is
                    // cleared, the caller's callback will get true, and a reward toast is shown.
                    if (serverResult == null) {
                        dismissResult = true
                        StackUpCoinsHolder.setInfo(null)
                        context?.let {
                            CoinRewardToastHelper.showCoinRewardToast(it, bookCoinsCount, extraCount)
                        }
                    } else {
                        // A further tier exists. The holder is updated, and a new dialog opens at
                        // the server's step, showing the coins just bought. It gets no
                        // dismissCallback, so the caller hears false once, from this dialog.
                        dismissResult = false
                        StackUpCoinsHolder.setInfo(serverResult)
                        showDialog(
                            parentFragmentManager,
                            serverResult,
                            bookCoinsCount,
                            source,
                            bookId.toLong(),
                            chapterId,
                            extraCount
                        )
                    }
                    // Runs in both branches, after the next dialog, if any, has been shown.
                    dismissAllowingStateLoss()
                } else {
                    // On a failed reward request, the dialog stays open unless the countdown has
                    // already ended.
                    dismissIfCountdownDone()
                    ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
                }
            }
    }
}
