package com.daltedex.literaturemodule.coin.model

import android.view.View
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.SingleLiveEvent
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.shelf.model.BaseViewModel
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.BookCoinOnceOfferDialog
import com.daltedex.literaturemodule.coin.bean.ExpansionCardResult
import com.daltedex.literaturemodule.coin.bean.SkuResult
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.coin.delegate.StackUpCoinsHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookCoinViewModel : BaseViewModel() {
    val skuInfoLiveData by lazy { SingleLiveEvent<SkuResult?>() }
    private val noAdCardLiveData by lazy { SingleLiveEvent<Long?>() }
    private val expansionCardLiveData by lazy { SingleLiveEvent<ExpansionCardResult?>() }
    private val repository by lazy { BookCoinRepository() }

    /**
     * 拉取金币sku&coupon
     * @param triggerScene 是发起的场景
     */
    fun fetchSkuList(force: Boolean = false, triggerScene: String? = null, successCallback: (() -> Unit)? = null) {
        launchUI {
            val skuResult = withContext(Dispatchers.IO) {
                try {
                    // An expired second-stage discount is moved to its done stage before the cache
                    // check below, so that check runs after the stage change.
                    if (JLBillingDataHandler.instance.getPurchaseStage() == "first_discount2" && JLBillingDataHandler.instance.getFirstDiscountRemainSeconds() <= 0) {
                        JLBillingDataHandler.instance.clearCachedSkus()
                        JLBillingDataHandler.instance.setBillingPurchaseStage("first_discount2_done")
                    }
                    val skuCoins = JLBillingDataHandler.instance.getSubsCoins()
                    // Without force, a non-empty cache is returned with two null fields. No
                    // network call is made and no card, price or offer info is refreshed.
                    if (skuCoins.isNotEmpty() && !force) {
                        return@withContext SkuResult(
                            skuCoins,
                            null,
                            null,
                            JLBillingDataHandler.instance.getCoupons(),
                            JLBillingDataHandler.instance.getStateCode()
                        )
                    }
                    // The scene falls back to "first_discount". It becomes "" once the user has
                    // purchased, or in the V2 flow takes the current discount stage. A non-null
                    // triggerScene always overrides it.
                    var scene = "first_discount"
                    if (EzUtil.enablePurchaseV2) {
                        if (JLBillingDataHandler.instance.getBillingPurchaseStage() in BookCoinFirstV2Dialog.discountStages)
                            scene = JLBillingDataHandler.instance.getBillingPurchaseStage()
                        else if (BookCoinDelegate.isPurchased())
                            scene = ""
                    } else if (!BookCoinDelegate.isNewUserNotPurchased())
                        scene = ""
                    val finalScene = triggerScene ?: scene
                    val noAdCardStage = repository.fetchSkuListByScene(finalScene)
                    // Code 0 and any code from 20000 to 29999 count as success. On other codes the
                    // stored no-ad card state is left as it was, and the SKU fetch still runs.
                    if (noAdCardStage.errorCode == 0 || noAdCardStage.errorCode in 20000..29999) {
                        JLBillingDataHandler.instance.setNoAdCardsStage(noAdCardStage.data?.noAdsCardStage ?: "")

                        // The card is active only when inNoAdsTerm is exactly 1. Missing data
                        // turns it off.
                        if (noAdCardStage.data?.inNoAdsTerm == 1) {
                            JLBillingDataHandler.instance.setCardActive(true)
                            JLBillingDataHandler.instance.setNoAdCardsActExpireIn(noAdCardStage.data?.remainDuration ?: 0L)
                        } else {
                            JLBillingDataHandler.instance.setCardActive(false)
                        }
                    }
                    val result = repository.fetchCoinSkus(finalScene)
                    if (result.errorCode == 0 || result.errorCode in 20000..29999) {
                        CouponDelegate.resetPurchaseTimer()
                        val skuList = result.data?.skuList?.toMutableList()
                        val couponList = result.data?.couponList?.toMutableList()
                        val hasCouponCount = result.data?.hasCouponCount ?: 0
                        JLBillingDataHandler.instance.setCoinsAndCoupons(skuList, couponList, hasCouponCount)
                        JLBillingDataHandler.instance.setRaisePriceInfo(raisePriceInfo = result.data?.raisePriceInfo)
                        JLBillingDataHandler.instance.setOnceOfferInfo(onceOfferInfo = result.data?.onceOfferInfo)
                        StackUpCoinsHolder.setInfo(result.data?.stackUpCoinsInfo)
                        BookCoinOnceOfferDialog.reset()
                        val list = result.data?.noAdCardsInfo?.noAdCardsSkuList?.toMutableList()
                        JLBillingDataHandler.instance.setSubsOfferCoins(
                            subsOfferCoins = list,
                            subsProductId = result.data?.noAdCardsInfo?.originProductId
                        )
                        // A missing stage is stored as "", not left unchanged.
                        JLBillingDataHandler.instance.setPurchaseStage(result.data?.stage ?: "")
                        CouponDelegate.updateCachedCouponCount()
                        result.data
                    } else {
                        null
                    }

                } catch (e: Exception) {
                    null
                }
            }
            // Runs on failure too, before the LiveData update. A failed or thrown fetch posts
            // null.
            successCallback?.invoke()
            skuInfoLiveData.value = skuResult
        }
    }

    //免广卡过期检测
    fun getNoAdCardInfo(force: Boolean = false, successCallback: (() -> Unit)? = null) {
        launchUI {
            val time = withContext(Dispatchers.IO) {
                try {
                    // Without force, this reports the cached remaining seconds without a network
                    // call.
                    var time = JLBillingDataHandler.instance.getNoAdCardsActRemainSeconds()
                    if (force) {
                        val result = repository.fetchNoAdCardInfo(JLBillingDataHandler.instance.getNoAdCardsStage())
                        // Only code 0 counts as success here, unlike the 20000 to 29999 range
                        // accepted by the other fetches.
                        if (result.errorCode == 0) {
                            time = result.data?.actRemainDuration ?: 0L
                            JLBillingDataHandler.instance.setNoAdCardsActExpireIn(time)
                            // Zero or a missing duration marks the card inactive.
                            JLBillingDataHandler.instance.setCardActive(time > 0)
                        }
                    }
                    time
                } catch (e: Exception) {
                    null
                }
            }
            successCallback?.invoke()
            noAdCardLiveData.value = time
        }
    }

    //扩容卡
    fun fetchExpansionCardInfo(force: Boolean = false) {
        launchUI {
            val expansionCard = withContext(Dispatchers.IO) {
                try {
                    val cards = JLBillingDataHandler.instance.getInAppCoins()
                    if (cards.isNotEmpty() && !force)
                        // The cached path returns these fixed values along with the cached cards.
                        return@withContext ExpansionCardResult(100, "v3", cards)
                    val result = repository.fetchExpansionCard()
                    if (result.errorCode == 0 || result.errorCode in 20000..29999) {
                        JLBillingDataHandler.instance.setInAppCoins(result.data?.cards?.toMutableList())
                        result.data
                    } else {
                        null
                    }

                } catch (e: Exception) {
                    null
                }
            }
            expansionCardLiveData.value = expansionCard
        }
    }

    //打点
    fun syncPanelShow(view: View, bookId: Long) {
        // bookId is narrowed to Int, so ids outside the Int range wrap.
        val disposable = repository.syncBizLog("show_pay_panel", bookId.toInt())
            .compose(LifecycleTransformers.bindUntilDestroy(view))
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 3000))
        subscribeEx(disposable) {
            // Results and errors are ignored. The call is fire-and-forget.
            doOnNext { }
            doOnError { }
        }
    }

    /**
     * Exposes the expansion-card result.
     */
    fun getErrorLiveData() = expansionCardLiveData

    /**
     * Exposes the no-ad card remaining time, which is null on error.
     */
    fun getFinallyLiveData() = noAdCardLiveData
}
