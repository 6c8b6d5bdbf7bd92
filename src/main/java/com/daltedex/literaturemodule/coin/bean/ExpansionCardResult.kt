/*
 * Holds a Gson-parsed status, version and optional list of JLPurchaseSkuBookCoins, and flattens
 * them into a Parcel for passing between components. writeToParcel emits status, version and a
 * presence flag (1 or 0); after a 1 it also writes a count and each card.
 * ExpansionCardResultCreator reads the same sequence back, so a null list and an empty list stay
 * distinct.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.google.gson.annotations.SerializedName

data class ExpansionCardResult(
        @SerializedName("status")
        var status: Int = 0,
        @SerializedName("version")
        var version: String? = null,
        @SerializedName("cards")
        var cards: List<JLPurchaseSkuBookCoins>?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        parcel.writeInt(status)
        parcel.writeString(version)
        if (cards != null) {
            parcel.writeInt(1)
            val size = cards?.size
            parcel.writeInt(size!!)
            for (i in 0 until size) {
                // writeParcelable writes each card's class name with it, which is why the creator
                // passes a class loader to readParcelable.
                parcel.writeParcelable(cards!![i], flag)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExpansionCardResult> = ExpansionCardResultCreator()
    }

    class ExpansionCardResultCreator : Parcelable.Creator<ExpansionCardResult> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel): ExpansionCardResult {
            val status = source.readInt()
            val version = source.readString()

            val cards: List<JLPurchaseSkuBookCoins>?

            cards =
                if (source.readInt() == 0) {
                    null
                } else {
                    val cardCount = source.readInt()
                    val list = ArrayList<JLPurchaseSkuBookCoins?>(cardCount)
                    // The loop counts down only to repeat the read cardCount times. Items are
                    // still appended in the order they were written; for example, a count of 3
                    // reads cards 0, 1 and 2.
                    for (i in cardCount downTo 1) {
                        val card = source.readParcelable<JLPurchaseSkuBookCoins>(ExpansionCardResult::class.java.classLoader)
                        list.add(card)
                    }
                    list as List<JLPurchaseSkuBookCoins>
                }
            return ExpansionCardResult(status, version, cards)
        }

        override fun newArray(size: Int): Array<ExpansionCardResult?> {
            return arrayOfNulls(size)
        }

    }
}
