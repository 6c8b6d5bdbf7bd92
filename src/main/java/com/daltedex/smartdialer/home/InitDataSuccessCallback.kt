/*
 * After activation succeeds, this fetches the purchase configuration on an IO thread and applies
 * it to the home activity on the main thread. When the welfare test flag is set, it also registers
 * the game package names and loads the welfare center, then re-runs the tab dialog queue and
 * refreshes the store page. The subscription is tracked in the activity's disposables and removed
 * once either the success or the error consumer runs. The dialog interval is set and unconsumed
 * orders are checked right after subscribing, without waiting for the fetch.
 */
package com.daltedex.smartdialer.home

import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.literaturemodule.coin.bean.PurchaseConfig
import com.daltedex.literaturemodule.coin.model.BookCoinPurchaseCmd
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.dialog.DialogQueueManager
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.dorvitec.business.func.record.activate.ActivateHelper
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class InitDataSuccessCallback(private val activity: HomeActivity) :
    ActivateHelper.SuccessCallback {
    // 激活成功后拉取购买配置
    override fun onSuccess() {
        // Declared before assignment so both consumers can remove their own subscription. If a
        // consumer ran before subscribe returned, it would see null and remove nothing.
        var disposable: Disposable? = null
        disposable = BookCoinRepository().fetchPurchaseConfig()
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribe(object : Consumer<JLHttpBaseResBean<PurchaseConfig>> {
                override fun accept(resultBean: JLHttpBaseResBean<PurchaseConfig>) {
                    val config = resultBean.data
                    // A response without data skips the config and welfare steps but still removes
                    // the subscription below.
                    if (config != null) {
                        applyPurchaseConfigOf(
                            activity,
                            config
                        )
                        // 福利中心请求成功后调用dialog检查
                        if (EzUtil.isWelfareTest) {
                            WelfareManager.setPackageNames(config.gameSchemas)
                            WelfareManager.fetchWelfareCenter {
                                DialogQueueManager.showOnTabChange(
                                    activity,
                                    currentTabOf(activity),
                                    lifecycleHelperOf(
                                        activity
                                    )
                                )
                                refreshStoreFragmentOf(activity)
                            }
                        }
                    }
                    disposable?.run { disposablesOf(activity).remove(this) }
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    disposable?.run { disposablesOf(activity).remove(this) }
                }
            })
        DialogQueueManager. // 福利中心灰度间隔2天,默认间隔1天
        setShowInterval(
            if (EzUtil.isWelfareTest) {
                2
            } else {
                1
            }
        )
        // subscribe returns a Disposable, so the assertion holds. Adding it here is what lets the
        // consumers' later remove calls find it.
        disposablesOf(activity).add(disposable!!)
        // 检查是否有未消耗的订单
        BookCoinPurchaseCmd().checkUnConsumedOrders()
    }

}
