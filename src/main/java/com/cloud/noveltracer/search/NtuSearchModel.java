/*
 * A search event that Android can pass between components as a Parcel. The public constructor
 * fixes action and type, and the setters fill in the rest. The Parcel constructor rebuilds every
 * field in the order writeToParcel wrote them.
 */
package com.cloud.noveltracer.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search event of the reading log: action (SHOW, SEARCH), type (scene: ENTER, KEY, CRS, HISTORY,
 * HOT_KEY), the keyword, its 1-based rank, and where the search came from (src).
 */
public class NtuSearchModel implements Parcelable {
    private String action;
    private String type;
    /**
     * key, nid and src start empty, so a new model holds no null there; a setter or a Parcel
     * carrying null can still put one in.
     */
    private String key = "";
    private int rank;
    private String nid = "";
    private String src = "";

    public NtuSearchModel(String action, String type) {
        this.action = action;
        this.type = type;
    }

    /**
     * Reads must match writeToParcel's order and types field by field; a swapped or missing read
     * shifts every later field.
     */
    protected NtuSearchModel(Parcel in) {
        action = in.readString();
        type = in.readString();
        key = in.readString();
        rank = in.readInt();
        nid = in.readString();
        src = in.readString();
    }

    /**
     * Android looks up this static CREATOR by name to rebuild the model from a Parcel; newArray
     * only sizes an empty array.
     */
    public static final Creator<NtuSearchModel> CREATOR = new Creator<NtuSearchModel>() {
        @Override
        public NtuSearchModel createFromParcel(Parcel in) {
            return new NtuSearchModel(in);
        }

        @Override
        public NtuSearchModel[] newArray(int size) {
            return new NtuSearchModel[size];
        }
    };

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
    public String getNid() { return nid; }
    public void setNid(String nid) { this.nid = nid; }
    public String getSrc() { return src; }
    public void setSrc(String src) { this.src = src; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(type);
        dest.writeString(key);
        dest.writeInt(rank);
        dest.writeString(nid);
        dest.writeString(src);
    }
}
