package com.daltedex.literaturemodule.coin.delegate

import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.PriceDiscountInfo

/**
 * The sign-in price discount: the welfare center's sign module carries it (today signed, today
 * reactivated, the discount and the coins that reactivate a broken series).
 */
object PriceDiscountDelegate {
    /** Callers reach the object as `instance` too. */
    val instance: PriceDiscountDelegate get() = this

    /** The discount of the last fetched center, or null before a fetch or without the offer. */
    fun getPriceDiscountInfo(): PriceDiscountInfo? = WelfareManager.getSignModule()?.priceDiscount

    fun getDiscountInfo(): PriceDiscountInfo? = getPriceDiscountInfo()
}
