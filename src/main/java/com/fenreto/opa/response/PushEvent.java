/*
 * Gson model for one pushed message: identifier and source strings, the payload as an unparsed
 * string, a nested ShowTrigger and ShowTarget, a long timestamp and a content category. It copies
 * itself through Parcels field by field and derives a cached signature from the batch id and the
 * payload.
 */
package com.fenreto.opa.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PushEvent implements Parcelable {
    @SerializedName("batch_id")
    private String batchId;
    @SerializedName("push_id")
    private String pushId;
    @SerializedName("push_channel")
    private String pushChannel;
    @SerializedName("push_source")
    private String pushSource;
    @SerializedName("custom")
    private String custom;
    @SerializedName("data_type")
    private String dataType;
    /**
     * Bound to the JSON key "data"; only its string form is kept, and getPushSignature hashes it.
     */
    @SerializedName("data")
    private String rawData;
    @SerializedName("trigger")
    private ShowTrigger trigger;
    @SerializedName("target")
    private ShowTarget target;
    /**
     * Bound to the JSON key "ts" but exposed through getVersion; it stays 0 when the key is
     * absent.
     */
    @SerializedName("ts")
    private long version;
    @SerializedName("content_category")
    private String contentCategory;
    /**
     * Transient, so Gson skips it, and writeToParcel omits it too; a copy rebuilt from a Parcel
     * starts as null and recomputes the same value on first use.
     */
    private transient String cachedPushSignature;

    /**
     * Reads follow writeToParcel's order exactly, with strings interleaved with the two nested
     * objects and the long; a change to either method must be mirrored in the other.
     */
    protected PushEvent(Parcel in) {
        batchId = in.readString();
        pushId = in.readString();
        pushChannel = in.readString();
        pushSource = in.readString();
        custom = in.readString();
        dataType = in.readString();
        rawData = in.readString();
        trigger = in.readParcelable(ShowTrigger.class.getClassLoader());
        target = in.readParcelable(ShowTarget.class.getClassLoader());
        version = in.readLong();
        contentCategory = in.readString();
    }

    public static final Creator<PushEvent> CREATOR = new Creator<PushEvent>() {
        @Override
        public PushEvent createFromParcel(Parcel in) {
            return new PushEvent(in);
        }

        @Override
        public PushEvent[] newArray(int size) {
            return new PushEvent[size];
        }
    };

    public String getBatchId() {
        return batchId;
    }

    public String getContentCategory() {
        return contentCategory;
    }

    public String getCustom() {
        return custom;
    }

    public String getDataType() {
        return dataType;
    }

    public String getPushChannel() {
        return pushChannel;
    }

    public String getPushId() {
        return pushId;
    }

    // Built once from the batch id and the hash of the raw payload, then cached.
    public String getPushSignature() {
        if (cachedPushSignature == null) {
            // String.valueOf maps a null payload to "null", so hashing never throws, and a null
            // batchId concatenates as "null". For batchId "b1" and rawData "x", "x".hashCode() is
            // 120, giving "b1_120". Distinct payloads can share a hash.
            cachedPushSignature = batchId + "_" + String.valueOf(rawData).hashCode();
        }
        return cachedPushSignature;
    }

    public String getPushSource() {
        return pushSource;
    }

    public String getRawData() {
        return rawData;
    }

    public ShowTarget getTarget() {
        return target;
    }

    public ShowTrigger getTrigger() {
        return trigger;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(batchId);
        dest.writeString(pushId);
        dest.writeString(pushChannel);
        dest.writeString(pushSource);
        dest.writeString(custom);
        dest.writeString(dataType);
        dest.writeString(rawData);
        dest.writeParcelable(trigger, flags);
        dest.writeParcelable(target, flags);
        dest.writeLong(version);
        dest.writeString(contentCategory);
    }
}
