package com.daltedex.literaturemodule.welfare.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle

import com.daltedex.extensions.FlowScope
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.billing.PurchaseError
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.utils.NetworkUtil
import com.daltedex.library.utils.PrefUtil
import com.daltedex.library.utils.ResUtils as ResUtil
import com.daltedex.library.utils.rxbus.RxEventBus as RxBus
import com.daltedex.library.utils.ToastUtils as ToastUtil
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ObjectivityExtraBoldSlantedTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.ClickUtil
import com.daltedex.literaturemodule.utils.TimeUtil
import com.daltedex.literaturemodule.welfare.bean.PurchaseActRetainInfo
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * 充值活动挽留弹窗
 * exp 为 "1" 时展示实验组1布局，否则展示实验组2布局
 */
class PurchaseActRetentionDialog : BaseDialogFragment() {

    companion object Launcher {

        fun newInstance(source: String): BaseDialogFragment {
            return PurchaseActRetentionDialog().apply {
                this.position = source
            }
        }

        fun canShow(): Boolean {
            val info = PurchaseActDelegate.getRetainInfo() ?: return false
            // An empty or "0" exp never shows the dialog; any other value is limited by dayLimit,
            // so with a dayLimit of 2 and a count of 2 it returns false.
            return if (info.exp == "" || info.exp == "0") {
                false
            } else {
                // Refreshed before the count is read so the comparison uses the current record.
                PrefUtil.refreshDailyRecord()
                PrefUtil.getRetentionShowCount() < info.dayLimit
            }

        }

        /**
         * 根据弹窗类型判断是否可以展示
         */
        fun canShowForType(type: Int): Boolean {
            return when(type) {
                // Only type 6 maps to this dialog; every other type returns false.
                6 -> canShow()
                else -> { false }
            }
        }
    }

    private var position = ""
    private var purchaseModel: JLPurchaseModel? = null
    private var sku: JLPurchaseSkuBookCoins? = null
    private var popId = ""
    private var countDownJob: Job? = null
    private var purchasing = false
    private var autoDismiss = false

    /**
     * Both scene ids stay fixed at -1 for every stat and billing call from this dialog.
     */
    private val sceneId = -1
    private val subSceneId = -1

    override fun setupWindow() {
        dialog?.window?.let {
            applyWindowStyle(it)
            // A transparent window background leaves only the layout's own background visible, and
            // dimAmount 0.8 darkens what lies behind it.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.attributes.dimAmount = 0.8f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The feature is requested before super creates the content, since a window rejects
        // feature requests after its content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_purchase_act_retention
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The countdown is cancelled here so it cannot call checkAutoDismiss after the dialog has
        // gone.
        countDownJob?.cancel()
        countDownJob = null
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val data = PurchaseActDelegate.getRetainInfo()
        // With no retain info or no remaining time, the dialog closes before any countdown, layout
        // or show counting happens.
        if (data == null || data.remainTime <= 0L) {
            dismissAllowingStateLoss()
            return
        }

        // The countdown starts one second below remainTime and emits every second down to 0
        // inclusive, so a remainTime of 5 shows 4, 3, 2, 1, 0 and reaches 0 after about 4 seconds.
        val countDown = data.remainTime - 1

        countDownJob = flow {
            var second = countDown
            while(second >= 0L) {
                emit(second)
                delay(1000)
                second--
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion {  }
            .onEach {
                val count = TimeUtil.formatCountDown(it)

                // Looked up on each tick because the view may already be gone; a null view just
                // skips the update.
                val view = getView()?.findViewById<ManropeBoldTextView?>(R.id.tv_countdown)
                view?.text = ResUtil.formatString(R.string.joy_purchase_act_016, count)

                // When the countdown ends during a purchase, only the flag is set; a later
                // purchase result calls checkAutoDismiss and closes the dialog then.
                if (it <= 0L) {
                    countDownJob?.cancel()
                    countDownJob = null
                    autoDismiss = true
                    checkAutoDismiss()
                }
            }
            .flowOn(Dispatchers.Main)
            .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))

        view.findViewById<ManropeBoldTextView?>(R.id.tv_price)?.text = data.sku?.gpSkuPrice

        // popId must be set before initPurchase, because the model is built with popId only once
        // and would otherwise keep an empty id.
        when (data.exp) {
            "1" -> {
                popId = "recharge_pop_1"
                showExp1Layout(data)
            }
            else -> {
                popId = "recharge_pop_2"
                showExp2Layout(data)
            }
        }

        initPurchase(true)

        view.findViewById<FrameLayout?>(R.id.fl_click_area)?.setOnClickListener {
            if (ClickUtil.isFastClick(1000L, it)) return@setOnClickListener
            reportPopClick("button")
            sku = data.sku
            this@PurchaseActRetentionDialog.sku?.let { bookCoinsSku ->
                purchaseSku(bookCoinsSku)
            }
        }

        view.findViewById<AppCompatImageView?>(R.id.iv_close)?.setOnClickListener {
            reportPopClick("close")
            dismissAllowingStateLoss()
        }

        // 记录弹窗次数，记录当天的展示次数
        val actCount = PrefUtil
        // Counted on every view creation, which is what canShow compares against dayLimit.
        actCount.setRetentionShowCount(actCount.getRetentionShowCount() + 1)
        com.daltedex.library.stat.StatRecorder.record("recharge_low_pop_show", mapOf("position" to position, "product_id" to (data.sku?.skuId ?: ""), "activity" to (PurchaseActDelegate.getActEntity()?.weekDay ?: ""), "type" to data.exp))
    }

    // 上报点击
    private fun reportPopClick(action: String) {
        val info = PurchaseActDelegate.getRetainInfo()
        // Retain info is read again here, so product_id and type become empty if it is no longer
        // available.
        com.daltedex.library.stat.StatRecorder.record("recharge_low_pop_click", mapOf("position" to position, "product_id" to (info?.sku?.skuId ?: ""), "activity" to (PurchaseActDelegate.getActEntity()?.weekDay ?: ""), "action" to action, "type" to (info?.exp ?: "")))
    }

    // 根据实验显示布局实验组2的
    private fun showExp2Layout(info: PurchaseActRetainInfo) {
        requireView().let {
            it.findViewById<ConstraintLayout?>(R.id.cl_exp1_container)?.visibility = View.GONE
            it.findViewById<ConstraintLayout?>(R.id.cl_exp2_container)?.visibility = View.VISIBLE

            it.findViewById<ConstraintLayout?>(R.id.cl_container)?.setBackgroundResource(R.drawable.purchase_act_retention_dlg_bg_2)
            it.findViewById<ManropeRegularTextView?>(R.id.tv_exp2_origin_count)?.let {
                it.text = info.sku?.bookCoinsCount?.toString()
                // Assigning paintFlags replaces every existing flag with exactly anti-aliasing and
                // strike-through.
                it.paintFlags = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG
            }
            it.findViewById<ManropeRegularTextView?>(R.id.tv_exp2_middle_count)?.let {
                it.text = info.exp2MiddleCoin.toString()
                it.paintFlags = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG
            }
            it.findViewById<DDinProBoldTextView?>(R.id.tv_exp2_middle_discount)?.let {
                it.text = "+${info.exp2MiddleDiscount}"
            }
            it.findViewById<DDinProBoldTextView?>(R.id.tv_exp2_discount)?.let {
                it.text = "+${info.sku?.discountInfo}"
            }
            it.findViewById<ObjectivityExtraBoldSlantedTextView?>(R.id.tv_exp2_coin_count)?.let {
                it.text = info.sku?.allRewardCount?.toString()
            }
        }
    }

    // 根据实验显示布局
    private fun showExp1Layout(info: PurchaseActRetainInfo) {
        requireView().let {
            it.findViewById<ConstraintLayout?>(R.id.cl_exp1_container)?.visibility = View.VISIBLE
            it.findViewById<ConstraintLayout?>(R.id.cl_exp2_container)?.visibility = View.GONE

            it.findViewById<ConstraintLayout?>(R.id.cl_container)?.setBackgroundResource(R.drawable.purchase_act_retention_dlg_bg_1)
            it.findViewById<DDinProBoldTextView?>(R.id.tv_exp1_discount)?.let {
                it.text = "+${info.sku?.discountInfo}"
            }
            it.findViewById<ObjectivityExtraBoldSlantedTextView?>(R.id.tv_exp1_coin_count)?.let {
                it.text = info.sku?.bookCoinsCount?.toString()
            }
            it.findViewById<ObjectivityExtraBoldSlantedTextView?>(R.id.tv_exp1_coin_extra)?.let {
                it.text = "+${info.sku?.extraCount}"
            }
        }
    }

    // 执行购买
    private fun purchaseSku(skuEntity: JLPurchaseSkuBookCoins) {
        // Set before anything else so an expiring countdown cannot dismiss the dialog while
        // billing is starting; each failure path below clears it again.
        purchasing = true
        // Passing false creates the model if needed without querying pending purchases again.
        initPurchase(false)

        val skuDetail = JLBillingDataHandler.getInstance().getProductDetails(skuEntity.skuId ?: "")
        val productInfo = JLBillingDataHandler.getInstance().getProductInfo(skuDetail)

        if (NetworkUtil.isConnected()) {
            val serviceNotOk = purchaseModel?.isServiceUnavailable()?:false
            if (skuDetail == null || serviceNotOk) {
                val action = if (serviceNotOk) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty"
                com.daltedex.jlpurchase.stat.PurchaseStat.record(action, popId,
                    skuEntity.skuId, productInfo = productInfo,
                    sceneId = sceneId, subSceneId = subSceneId, extra = skuEntity.discountStatus, extra1= skuEntity.bonusAmount ?: 0)

                ToastUtil.showToast(ResUtil.getString(R.string.joy_coin_018))
                purchasing = false
                checkAutoDismiss()
            }
            skuDetail?.let {
                // 埋点-点击支付
                com.daltedex.jlpurchase.stat.PurchaseStat.record("gp_purchase_click", popId,
                    skuEntity.skuId, productInfo = productInfo,
                    sceneId = sceneId, subSceneId = subSceneId, extra = skuEntity.discountStatus, extra1= skuEntity.bonusAmount ?: 0)

                purchaseModel?.launchBillingFlow(activity, skuDetail, skuDetail.productType, productInfo, null, sceneId, subSceneId,
                    discountStatus = skuEntity.discountStatus, bonusAmount = skuEntity.bonusAmount, type = 0)
            }
        } else {
            com.daltedex.jlpurchase.stat.PurchaseStat.record("gp_purchase_click_net_error", popId,
                skuEntity.skuId, productInfo = productInfo,
                sceneId = sceneId, subSceneId = subSceneId, extra = skuEntity.discountStatus, extra1= skuEntity.bonusAmount ?: 0)
            ToastUtil.showToast(ResUtil.getString(R.string.joy_coin_007))
            purchasing = false
            checkAutoDismiss()
        }
    }

    // 处理购买成功
    private fun handlePurchaseSuccess(skuId: String?, price: String?, orderId: String?,
                                      skuEntity: JLPurchaseSkuBookCoins?) {
        if (skuId == null) {
            return
        }
        // Falls back to the tapped SKU, and the reward shown is 0 when neither is known.
        val skuInfo = skuEntity ?: sku
        val totalAmount = skuInfo?.totalRewardCount ?: 0
        purchaseModel?.syncPurchase(sceneId, skuId, subSceneId, orderId, price, popId, skuEntity, null) { success, _, _, _, _, newCoins, _ ->
            purchasing = false
            if (success) {

                // 展示奖励
                context?.let {
                    BookCoinPayDialog.show(it, totalAmount)
                }
                // When the sync returns no coin count, the current count is passed instead so the
                // balance is not reset.
                BookCoinDelegate.updateCoins(newCoins ?: BookCoinDelegate.getCoinCount(), 5)

                JLBillingDataHandler.getInstance().refreshPurchases()
                RxBus.getInstance().post("RX_REFRESH_PURCHASE", "")

                dismissAllowingStateLoss()
            } else {
                checkAutoDismiss()
                ToastUtil.showToast(ResUtil.getString(R.string.joy_coin_017))
            }
        }
    }

    /**
     * 检查自动关闭
     */
    private fun checkAutoDismiss() {
        // Closes the dialog only when the countdown has finished and no purchase is in flight, so
        // a running billing flow is never cut off by the timer.
        if (autoDismiss && !purchasing) {
            reportPopClick("auto")
            dismissAllowingStateLoss()
        }
    }

    // 初始化支付需要的参数
    private fun initPurchase(checkPending: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(popId, object : JLPurchaseModel.PurchaseCallback {
                override fun onServiceUnavailable() {
                    ToastUtil.showToast(ResUtil.getString(R.string.joy_coin_018))
                }

                override fun onPurchaseSuccess(skuId: String?, price: String?, orderId: String?) {
                    // Reuses the tapped SKU when the ids match; otherwise the entity is looked up
                    // by id, and an empty id is used when skuId is null.
                    val skuEntity = if (TextUtils.equals(skuId, sku?.skuId)) {
                        sku
                    } else {
                        JLBillingDataHandler.getInstance().getSkuBookCoins(skuId ?: "")
                    }

                    handlePurchaseSuccess(skuId, price, orderId, skuEntity)
                }

                override fun onPurchaseFailed(skuId: String?, error: PurchaseError) {
                    ToastUtil.showToast(ResUtil.getString(R.string.joy_coin_017))
                    purchasing = false

                    checkAutoDismiss()
                }

                override fun onPurchaseCanceled(skuId: String?) {
                    ToastUtil.showToast(ResUtil.getString(R.string.joy_coin_019))
                    purchasing = false

                    checkAutoDismiss()
                }
            })

            purchaseModel?.setup(popId, sceneId, subSceneId)
        }

        // Only the first call, made when the dialog opens, checks for pending purchases, so a
        // pending one is delivered through the callbacks above.
        if (checkPending && JLBillingDataHandler.getInstance().hasPendingPurchase()) {
            purchaseModel?.queryPurchases()
        }

        // The common stat params are written on each call, with "0" as the event when there is no
        // activity entity.
        com.daltedex.jlpurchase.stat.PurchaseStat.recordCommonParams(mapOf("type3" to 0, "event" to (PurchaseActDelegate.getActEntity()?.weekDay ?: "0")))
    }
}
