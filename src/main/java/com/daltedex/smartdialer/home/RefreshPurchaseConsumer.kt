/*
 * Refreshes purchase state whenever a string arrives, ignoring its value. It refetches the SKU
 * list and queries VIP subscription info, releasing the coin listeners after each, then reloads
 * the welfare center data without a completion callback.
 */
package com.daltedex.smartdialer.home

import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareManager
import io.reactivex.functions.Consumer

internal object RefreshPurchaseConsumer : Consumer<String> {
    override fun accept(t: String?) {
        BookCoinViewModel().fetchSkuList(true) {
            BookCoinDelegate.releaseListeners()
        }
        VipDelegate.queryVipSubscribeInfo({ BookCoinDelegate.releaseListeners() })
        // 拉取福利中心数据
        WelfareManager.fetchWelfareCenter()
    }

}
