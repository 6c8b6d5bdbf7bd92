/*
 * Gson model of nineteen targeting attributes, each held as a filter object. Thirteen use
 * Dimension, which holds only include and exclude lists. Six use ComparableDimension, which adds
 * operator-keyed bounds, for values such as app version and API level. No matching is done here;
 * the getters hand out the parsed objects as they are. Parcel support writes and reads every
 * attribute as a nested Parcelable in one fixed order.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ShowTarget implements Parcelable {
    @SerializedName("app_name")
    private Dimension appName;
    @SerializedName("app_version")
    private ComparableDimension appVersion;
    @SerializedName("package_name")
    private Dimension packageName;
    @SerializedName("channel_code")
    private Dimension channelCode;
    @SerializedName("device_info")
    private Dimension deviceInfo;
    @SerializedName("language")
    private Dimension language;
    /**
     * The JSON key is "manufacture" while the field and getter use manufacturer; renaming the
     * field is harmless, but the annotation value must stay as the payload spells it.
     */
    @SerializedName("manufacture")
    private Dimension manufacturer;
    @SerializedName("recommend_channel")
    private Dimension recommendChannel;
    /**
     * The JSON key "server" is bound to a field named region, so the JSON key and the getter name
     * differ.
     */
    @SerializedName("server")
    private Dimension region;
    /**
     * Like appVersion, this is a ComparableDimension, so its bounds arrive as strings, and any
     * numeric comparison must parse them first.
     */
    @SerializedName("api_level")
    private ComparableDimension apiLevel;
    @SerializedName("cc_manufacture")
    private Dimension ccManufacture;
    @SerializedName("cc_version")
    private Dimension ccVersion;
    @SerializedName("cc_release")
    private ComparableDimension ccRelease;
    @SerializedName("rc_manufacture")
    private Dimension rcManufacture;
    @SerializedName("rc_version")
    private Dimension rcVersion;
    @SerializedName("rc_release")
    private ComparableDimension rcRelease;
    /**
     * Even this yes/no attribute is a Dimension of string lists rather than a boolean, so its
     * values arrive as strings in include or exclude.
     */
    @SerializedName("is_vip")
    private Dimension isVip;
    @SerializedName("ads_version")
    private ComparableDimension adsVersion;
    @SerializedName("sdk_version")
    private ComparableDimension sdkVersion;

    /**
     * Each attribute is read back with readParcelable, using the loader of its declared class, in
     * the same order writeToParcel writes them. A null field is written as a null marker and comes
     * back null. A new attribute must be added at the same position in both methods.
     */
    protected ShowTarget(Parcel in) {
        appName = in.readParcelable(Dimension.class.getClassLoader());
        appVersion = in.readParcelable(ComparableDimension.class.getClassLoader());
        packageName = in.readParcelable(Dimension.class.getClassLoader());
        channelCode = in.readParcelable(Dimension.class.getClassLoader());
        deviceInfo = in.readParcelable(Dimension.class.getClassLoader());
        language = in.readParcelable(Dimension.class.getClassLoader());
        manufacturer = in.readParcelable(Dimension.class.getClassLoader());
        recommendChannel = in.readParcelable(Dimension.class.getClassLoader());
        region = in.readParcelable(Dimension.class.getClassLoader());
        apiLevel = in.readParcelable(ComparableDimension.class.getClassLoader());
        ccManufacture = in.readParcelable(Dimension.class.getClassLoader());
        ccVersion = in.readParcelable(Dimension.class.getClassLoader());
        ccRelease = in.readParcelable(ComparableDimension.class.getClassLoader());
        rcManufacture = in.readParcelable(Dimension.class.getClassLoader());
        rcVersion = in.readParcelable(Dimension.class.getClassLoader());
        rcRelease = in.readParcelable(ComparableDimension.class.getClassLoader());
        isVip = in.readParcelable(Dimension.class.getClassLoader());
        adsVersion = in.readParcelable(ComparableDimension.class.getClassLoader());
        sdkVersion = in.readParcelable(ComparableDimension.class.getClassLoader());
    }

    public static final Creator<ShowTarget> CREATOR = new Creator<ShowTarget>() {
        @Override
        public ShowTarget createFromParcel(Parcel in) {
            return new ShowTarget(in);
        }

        @Override
        public ShowTarget[] newArray(int size) {
            return new ShowTarget[size];
        }
    };

    public ComparableDimension getAdsVersion() {
        return adsVersion;
    }

    public ComparableDimension getApiLevel() {
        return apiLevel;
    }

    public Dimension getAppName() {
        return appName;
    }

    public ComparableDimension getAppVersion() {
        return appVersion;
    }

    public Dimension getCcManufacture() {
        return ccManufacture;
    }

    public ComparableDimension getCcRelease() {
        return ccRelease;
    }

    public Dimension getCcVersion() {
        return ccVersion;
    }

    public Dimension getChannelCode() {
        return channelCode;
    }

    public Dimension getDeviceInfo() {
        return deviceInfo;
    }

    public Dimension getIsVip() {
        return isVip;
    }

    public Dimension getLanguage() {
        return language;
    }

    public Dimension getManufacturer() {
        return manufacturer;
    }

    public Dimension getPackageName() {
        return packageName;
    }

    public Dimension getRcManufacture() {
        return rcManufacture;
    }

    public ComparableDimension getRcRelease() {
        return rcRelease;
    }

    public Dimension getRcVersion() {
        return rcVersion;
    }

    public Dimension getRecommendChannel() {
        return recommendChannel;
    }

    public Dimension getRegion() {
        return region;
    }

    public ComparableDimension getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable records the concrete class name before delegating to the nested object's own
     * writeToParcel; readParcelable in the constructor uses that name to find the class's CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(appName, flags);
        dest.writeParcelable(appVersion, flags);
        dest.writeParcelable(packageName, flags);
        dest.writeParcelable(channelCode, flags);
        dest.writeParcelable(deviceInfo, flags);
        dest.writeParcelable(language, flags);
        dest.writeParcelable(manufacturer, flags);
        dest.writeParcelable(recommendChannel, flags);
        dest.writeParcelable(region, flags);
        dest.writeParcelable(apiLevel, flags);
        dest.writeParcelable(ccManufacture, flags);
        dest.writeParcelable(ccVersion, flags);
        dest.writeParcelable(ccRelease, flags);
        dest.writeParcelable(rcManufacture, flags);
        dest.writeParcelable(rcVersion, flags);
        dest.writeParcelable(rcRelease, flags);
        dest.writeParcelable(isVip, flags);
        dest.writeParcelable(adsVersion, flags);
        dest.writeParcelable(sdkVersion, flags);
    }
}
