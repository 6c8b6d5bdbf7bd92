/*
 * Wraps the handpick_info list of a curated-selection reply so Gson can fill it and a Parcel can
 * carry it. The whole Parcel form is one typed list of HandpickInfoBean, rebuilt through that
 * class's CREATOR.
 */
package com.daltedex.literaturemodule.data.net.module.choice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChoiceBean implements Parcelable {

    @SerializedName("handpick_info")
    public List<HandpickInfoBean> handpickInfo;

    public ChoiceBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written with length -1 and read back as null, while an empty list stays
        // empty.
        dest.writeTypedList(this.handpickInfo);
    }

    protected ChoiceBean(Parcel in) {
        this.handpickInfo = in.createTypedArrayList(HandpickInfoBean.CREATOR);
    }

    public static final Creator<ChoiceBean> CREATOR = new Creator<ChoiceBean>() {
        @Override
        public ChoiceBean createFromParcel(Parcel source) {
            return new ChoiceBean(source);
        }

        @Override
        public ChoiceBean[] newArray(int size) {
            return new ChoiceBean[size];
        }
    };
}
