/*
 * Models a timed coin-pack offer parsed by Gson: a product list, coupon ids, a step and a
 * remaining duration in seconds. After parsing, init must be called; it prices each product, hands
 * the list to the billing data handler and turns remain into an absolute expiry that remainTime
 * and isValid read against the clock. The Parcelable code writes and reads only the constructor
 * fields, so expireTime is not carried across a parcel and a rebuilt instance needs init again.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.google.gson.annotations.SerializedName

data class JLStackUpCoinsInfo(
    @SerializedName("products")
    var skuList: List<JLPurchaseSkuBookCoins>? = null,
    @SerializedName("coupon_list")
    var couponList: List<Int>? = null,
    @SerializedName("step")
    var step: Int = 0,
    @SerializedName("remain")
    var remain: Long = 0,
    @SerializedName("is_first_buy")
    var isFirstBuy: Boolean = false
) : Parcelable {

    /**
     * Wall-clock deadline in milliseconds; it stays 0 until init runs, so isValid is false before
     * then.
     */
    private var expireTime: Long = 0

    fun init() {
        skuList?.forEach {
            it.calculateGPSkuPrice()
        }
        JLBillingDataHandler.getInstance().setRawCoins(skuList?.toMutableList())
        // remain is given in seconds
        expireTime = System.currentTimeMillis() + remain * 1000
    }

    /**
     * Whole seconds left, rounded down and never negative; for example, 2500 ms left gives 2, and
     * any time past expiry gives 0.
     */
    val remainTime: Long
        get() = (expireTime - System.currentTimeMillis()).coerceAtLeast(0) / 1000

    val isValid: Boolean
        get() = expireTime > System.currentTimeMillis()

    val source: String
        get() = if (isFirstBuy) "first_purchase" else "purchase"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each list is written as a 1/0 null flag followed by its size and items, so
        // createFromParcel can tell a null list from an empty one.
        if (skuList != null) {
            parcel.writeInt(1)
            parcel.writeInt(skuList!!.size)
            for (item in skuList!!) {
                item.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }

        if (couponList != null) {
            parcel.writeInt(1)
            parcel.writeInt(couponList!!.size)
            for (item in couponList!!) {
                parcel.writeInt(item)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(step)
        parcel.writeLong(remain)
        parcel.writeInt(if (isFirstBuy) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JLStackUpCoinsInfo> = object : Parcelable.Creator<JLStackUpCoinsInfo> {
            override fun createFromParcel(parcel: Parcel): JLStackUpCoinsInfo {
                var skuList: ArrayList<JLPurchaseSkuBookCoins>? = null
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    skuList = ArrayList(size)
                    for (i in size downTo 1) {
                        skuList.add(JLPurchaseSkuBookCoins.CREATOR.createFromParcel(parcel))
                    }
                }

                var couponList: ArrayList<Int>? = null
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    couponList = ArrayList(size)
                    for (i in size downTo 1) {
                        couponList.add(parcel.readInt())
                    }
                }
                // Named arguments are evaluated in the order written, so step, remain and
                // isFirstBuy are read in the same order writeToParcel wrote them.
                return JLStackUpCoinsInfo(
                    step = parcel.readInt(),
                    remain = parcel.readLong(),
                    isFirstBuy = parcel.readInt() != 0,
                    skuList = skuList,
                    couponList = couponList
                )
            }

            override fun newArray(size: Int): Array<JLStackUpCoinsInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
