package com.daltedex.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A web page to open in the app's web view, as a page asks for it (literature://entranceH5Web,
 * literature://immersiveH5Web) or as the app passes it to CTWebViewActivity ("h5_immersive").
 * immersive: "1" draws the page under the status bar, "0" not; stateColor: status-bar colour.
 */
public class H5Bean implements Parcelable {
    @SerializedName("url")
    private String h5Url;
    @SerializedName("immersive")
    private String mImmersive;
    @SerializedName("stateColor")
    private String mStateColor;
    @SerializedName("showTitleArrow")
    private int showTitleArrow;
    @SerializedName("openNewWindow")
    private String openNewWindow;
    @SerializedName("from")
    private String from;

    public H5Bean() {
    }

    protected H5Bean(Parcel in) {
        h5Url = in.readString();
        mImmersive = in.readString();
        mStateColor = in.readString();
        showTitleArrow = in.readInt();
        openNewWindow = in.readString();
        from = in.readString();
    }

    public String getH5Url() { return h5Url; }
    public void setH5Url(String h5Url) { this.h5Url = h5Url; }
    public String getmImmersive() { return mImmersive; }
    public void setmImmersive(String immersive) { this.mImmersive = immersive; }
    public String getmStateColor() { return mStateColor; }
    public void setmStateColor(String stateColor) { this.mStateColor = stateColor; }
    /** 0 shows the arrow beside the title, any other value hides it. */
    public int getShowTitleArrow() { return showTitleArrow; }
    public void setShowTitleArrow(int showTitleArrow) { this.showTitleArrow = showTitleArrow; }
    /** "1": open the page in a new web view screen. */
    public String getOpenNewWindow() { return openNewWindow; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(h5Url);
        dest.writeString(mImmersive);
        dest.writeString(mStateColor);
        dest.writeInt(showTitleArrow);
        dest.writeString(openNewWindow);
        dest.writeString(from);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<H5Bean> CREATOR = new Creator<H5Bean>() {
        @Override
        public H5Bean createFromParcel(Parcel in) { return new H5Bean(in); }

        @Override
        public H5Bean[] newArray(int size) { return new H5Bean[size]; }
    };
}
