/*
 * Describes one welfare page module as Gson fills it from JSON: its type and title, a task list,
 * sign-in items, an extra sign-in count, and the reader-sign, v2, extra and price-discount blocks.
 * Only moduleType and moduleTitle have private setters, and callers may reassign every other field
 * after parsing.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.BaseEntity
import com.google.gson.annotations.SerializedName

class WelfareModuleEntity: BaseEntity(), Parcelable{

    @SerializedName("mode_type")
    var moduleType: String? = null
        private set
    @SerializedName("title")
    var moduleTitle: String? = null
        private set

    /**
     * A MutableList, so it can be edited in place; it stays null when act_tasks is absent from the
     * JSON.
     */
    @SerializedName("act_tasks")
    var tasks: MutableList<WelfareTaskEntity>? = null

    @SerializedName("sign_items")
    var signIns: List<WelfareSignInEntity>? = null

    //会员专享
    @SerializedName("member_sign_extra_num")
    var vipSignExtraNum = 0

    @SerializedName("reader_sign")
    var readerSign: WelfareReaderSign? = null

    @SerializedName("sign_v2_info")
    var signV2Info: WelfareSignV2Info? = null

    @SerializedName("sign_extra")
    var signExtra: WelfareSignExtra? = null

    /** The sign module's price discount: a coin discount kept by signing in daily. */
    @SerializedName("price_discount")
    var priceDiscount: PriceDiscountInfo? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class ModuleEntityCreator : Parcelable.Creator<WelfareModuleEntity> {
        override fun createFromParcel(`in`: Parcel): WelfareModuleEntity? {
            return if (`in`.readInt() != 0) WelfareModuleEntity() else null
        }

        override fun newArray(size: Int): Array<WelfareModuleEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ModuleEntityCreator()
    }
}
