/*
 * Holds purchase and unlock settings that Gson fills from JSON through the SerializedName keys,
 * and carries them between Android components as a Parcelable. writeToParcel writes the properties
 * in declaration order, and the Parcel constructor, reached through CREATOR, reads them back in
 * exactly that order, so the two must always change together. Booleans travel as 1 or 0 ints, and
 * the product list is sent element by element.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.literaturemodule.book.serial.VirtualSerialConfig
import com.daltedex.literaturemodule.ticket.bean.UnlockTicketAccount
import com.google.gson.annotations.SerializedName

/**
 * skuList and noAdCardsProducts have no default values, so Kotlin callers must pass them
 * explicitly, even as null.
 */
data class PurchaseConfig(
        @SerializedName("coin_account") var coinBalance: Int = 0,
        @SerializedName("unlock_coupon_info") var unlockTicketAccount: UnlockTicketAccount? = null,
        @SerializedName("first_discount_when_show_times") var discountTimes: Int = 0,
        @SerializedName("all_commodities") var skuList: List<String>?,

        @SerializedName("no_ad_card_products") var noAdCardsProducts: List<JLPurchaseSkuBookCoins>?,
        @SerializedName("no_ad_card_remain_dur") var noAdCardRemainDur: Long = 0,
        @SerializedName("no_ad_card_remain_expire_at") var noAdCardRemainExpireAt: Long = 0,
        @SerializedName("an_no_ad_card_base_product_id") var originProductId: String? = null,
        @SerializedName("an_coin_subscribe_product_ids") var vipProductIds: List<String>? = null,
        @SerializedName("an_games_schema") var gameSchemas: List<String>? = null,
        @SerializedName("can_show_user_rate") var canShowUserRate: Boolean = false,
        @SerializedName("shorts_trailer_entrance_show") var shortTrailerShow: Int = 0,
        @SerializedName("user_order_num") var orderNum: Int = 0,
        @SerializedName("is_shorts_unlocked") var isShortUnlocked: Boolean = false,
        @SerializedName("landing_book_lock") var virtualSerialConfig: VirtualSerialConfig?= null
) : Parcelable {

    // Nullable values are preceded by an int marker: 1 when present, 0 when null
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            if (parcel.readInt() != 0) UnlockTicketAccount.CREATOR.createFromParcel(parcel) as UnlockTicketAccount else null,
            parcel.readInt(),
            parcel.createStringArrayList(),
            if (parcel.readInt() != 0) {
                // After the presence marker come the element count and then one parcelable per
                // element; for example, two products arrive as 1, 2, item, item.
                var size = parcel.readInt()
                val products = ArrayList<JLPurchaseSkuBookCoins?>(size)
                // Counts size down to zero, so a written size of 0 gives an empty list rather than
                // null.
                while (size != 0) {
                    products.add(parcel.readParcelable<JLPurchaseSkuBookCoins>(PurchaseConfig::class.java.classLoader))
                    size--
                }
                // The unchecked cast presents the list as holding non-null elements without
                // checking any of them.
                products as List<JLPurchaseSkuBookCoins>
            } else null,
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.createStringArrayList(),
            parcel.createStringArrayList(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            if (parcel.readInt() != 0) VirtualSerialConfig.CREATOR.createFromParcel(parcel) as VirtualSerialConfig else null
    ) {
    }

    /**
     * Each write here must match a read in the Parcel constructor at the same position; adding or
     * moving a field on only one side shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(coinBalance)
        val account = unlockTicketAccount
        if (account != null) {
            parcel.writeInt(1)
            // Nested objects are written inline with flags 0 and no class name, so the constructor
            // reads them straight back through their own CREATOR.
            account.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(discountTimes)
        // writeStringList writes a length, with -1 for null, so createStringArrayList can give
        // back either null or the list.
        parcel.writeStringList(skuList)
        val products = noAdCardsProducts
        if (products != null) {
            parcel.writeInt(1)
            parcel.writeInt(products.size)
            for (coins in products) {
                // writeParcelable also records each element's class name, which readParcelable
                // resolves with this class's loader; the caller's flags are passed through.
                parcel.writeParcelable(coins, flags)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeLong(noAdCardRemainDur)
        parcel.writeLong(noAdCardRemainExpireAt)
        parcel.writeString(originProductId)
        parcel.writeStringList(vipProductIds)
        parcel.writeStringList(gameSchemas)
        // True is written as 1 and read back as any non-zero int.
        parcel.writeInt(if (canShowUserRate) 1 else 0)
        parcel.writeInt(shortTrailerShow)
        parcel.writeInt(orderNum)
        parcel.writeInt(if (isShortUnlocked) 1 else 0)
        val serialConfig = virtualSerialConfig
        if (serialConfig != null) {
            parcel.writeInt(1)
            serialConfig.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Returns 0 because no file descriptors are carried.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android framework looks up by that
         * name when unparcelling.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<PurchaseConfig> {
            override fun createFromParcel(parcel: Parcel): PurchaseConfig {
                return PurchaseConfig(parcel)
            }

            // Returns an array of nulls of the requested size for the caller to fill.
            override fun newArray(size: Int): Array<PurchaseConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
