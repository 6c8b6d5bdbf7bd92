/*
 * When the billing library reports product details, this ignores the response code and list and
 * refetches the SKU list through a new view model. Once that fetch completes, it shows the
 * free-card float for the current tab, releases the coin listeners and re-runs the tab dialog
 * queue. Expansion card info is fetched only while reading expansion is active. VIP subscription
 * info is always queried, and its callback releases the coin listeners again.
 */
package com.daltedex.smartdialer.home

import com.android.billingclient.api.ProductDetails
import com.daltedex.literature.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.dialog.DialogQueueManager
import com.daltedex.literaturemodule.home.HomeFloatBean
import com.daltedex.literaturemodule.home.view.HomeFloatView
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.pay.billing.manager.listener.SkuDetailsListener

internal class InitPurchaseSkuListener(private val activity: HomeActivity) :
    SkuDetailsListener {
    override fun onProductDetailsResponse(
        responseCode: Int,
        skuDetailsList: List<ProductDetails>?) {
        val bookCoinViewModel = BookCoinViewModel()
        bookCoinViewModel.fetchSkuList(true) {
            activity.findViewById<HomeFloatView>(R.id.homeFloatView)
                ?.setPage(currentTabOf(activity), HomeFloatBean.FREE_CARD)
            BookCoinDelegate.releaseListeners()
            DialogQueueManager.showOnTabChange(
                activity,
                currentTabOf(activity),
                lifecycleHelperOf(activity)
            )
        }
        if (ReadingActDelegate.isExpansion()) {
            bookCoinViewModel.fetchExpansionCardInfo()
        }
        VipDelegate
            .queryVipSubscribeInfo({ BookCoinDelegate.releaseListeners() })
    }

}
