/*
 * Wraps an NtuModel in a Parcelable holder. By default the model comes from
 * CommonNtuModelBuilder's factory. writeToParcel stores only the model as a nested Parcelable, and
 * the companion CREATOR reads it back using this class's class loader.
 */
package com.daltedex.literaturemodule.global

import android.os.Parcel
import android.os.Parcelable
import com.cloud.noveltracer.CommonNtuModelBuilder
import com.cloud.noveltracer.NtuModel

open class NtuModelBean(
    var ntuModel: NtuModel = CommonNtuModelBuilder.factory.create()
): Parcelable{


    override fun describeContents()  = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(ntuModel, flags)
    }

    class NtuModelBeanCreator : Parcelable.Creator<NtuModelBean> {
        override fun createFromParcel(source: Parcel): NtuModelBean {
            // The !! throws if the parcel yields a null model, so a rebuilt bean never holds a
            // null ntuModel.
            return NtuModelBean(source.readParcelable(NtuModelBean::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<NtuModelBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<NtuModelBean> = NtuModelBeanCreator()
    }
}
