/*
 * Parcelable holder for a rank classification: a title plus an optional list of labels.
 * writeToParcel writes the title, a presence flag and, when the list exists, a count followed by
 * each label written by the label's own writeToParcel. The nested creator reads that same sequence
 * back and hands each label to RankClassificationLabelBean.CREATOR, so both sides must keep the
 * same field order.
 */
package com.daltedex.literaturemodule.book.store.rankv3.bean

import android.os.Parcel
import android.os.Parcelable

class RankClassificationBean(
        val title: String?,
        val labels: List<RankClassificationLabelBean>?

) :  Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        // The 0 flag lets the reader restore a null list, while an empty list is written as 1 then
        // a count of 0.
        if(labels!=null) {
            dest.writeInt(1)

            dest.writeInt(labels!!.size)
            for (arg in labels) {
                arg.writeToParcel(dest,0)
            }
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RankClassificationBean> = RankClassificationBeanCreator()
    }

    class RankClassificationBeanCreator : Parcelable.Creator<RankClassificationBean> {

        override fun createFromParcel(source: Parcel): RankClassificationBean {
            return RankClassificationBean(
                    source.readString(),
                    if(source.readInt()!=0){
                        val tmpLabels = source.readInt()
                        val labels = ArrayList<RankClassificationLabelBean>(tmpLabels)
                        var i = tmpLabels
                        // Counts down from the written size, so a count of 3 reads exactly three
                        // labels and a count of 0 yields an empty list.
                        while (i != 0) {
                            labels.add(RankClassificationLabelBean.CREATOR.createFromParcel(source))
                            i--
                        }
                        labels
                    } else {
                        null
                    }
            )
        }

        override fun newArray(size: Int): Array<RankClassificationBean?> {
            return arrayOfNulls(size)
        }
    }
}
