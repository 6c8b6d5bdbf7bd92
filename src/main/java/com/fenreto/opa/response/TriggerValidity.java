/*
 * Gson model holding an array of TriggerSimple entries and a single TriggerCartesian object, both
 * carried through Parcels in that order.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TriggerValidity implements Parcelable {
    @SerializedName("simple")
    private TriggerSimple[] simple;
    @SerializedName("cartesian")
    private TriggerCartesian cartesian;

    protected TriggerValidity(Parcel in) {
        // writeTypedArray writes the array without class names, so it must be read with
        // createTypedArray and this exact CREATOR. The single object instead goes through
        // writeParcelable and readParcelable, which store and resolve its class name. A null array
        // comes back as null.
        simple = in.createTypedArray(TriggerSimple.CREATOR);
        cartesian = in.readParcelable(TriggerCartesian.class.getClassLoader());
    }

    public static final Creator<TriggerValidity> CREATOR = new Creator<TriggerValidity>() {
        @Override
        public TriggerValidity createFromParcel(Parcel in) {
            return new TriggerValidity(in);
        }

        @Override
        public TriggerValidity[] newArray(int size) {
            return new TriggerValidity[size];
        }
    };

    public TriggerCartesian getCartesian() {
        return cartesian;
    }

    public TriggerSimple[] getSimple() {
        return simple;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedArray(simple, flags);
        out.writeParcelable(cartesian, flags);
    }
}
