/*
 * Copies the fields of a push event into strings that serve for equality, hashing and a key-value
 * map. The map keys match the Gson names of the fields. custom falls back to an empty string, and
 * String.valueOf converts the other five values.
 */
package com.fenreto.s;

import androidx.annotation.NonNull;

import com.cloud.opa.payload.PayloadItem;
import com.google.gson.annotations.SerializedName;
import com.fenreto.opa.response.PushEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushMeta extends PayloadItem implements Serializable {

    /**
     * Fixed so that Java serialization accepts objects written with this same class shape.
     */
    private static final long serialVersionUID = 1L;
    @SerializedName("push_id")
    private String pushId;
    @SerializedName("data_type")
    private String dataType;
    @SerializedName("custom")
    private String custom;
    @SerializedName("push_channel")
    private String pushChannel;
    @SerializedName("batch_id")
    private String batchId;
    @SerializedName("push_source")
    private String pushSource;

    /**
     * push must not be null; each field is read from it once, here.
     */
    public PushMeta(@NonNull PushEvent push) {
        pushId = String.valueOf(push.getPushId());
        dataType = String.valueOf(push.getDataType());
        custom = push.getCustom() == null ? "" : push.getCustom();
        pushSource = String.valueOf(push.getPushSource());
        pushChannel = String.valueOf(push.getPushChannel());
        batchId = String.valueOf(push.getBatchId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PushMeta)) return false;
        PushMeta meta = (PushMeta) o;
        // Two instances are equal only when all six string fields match.
        if (!pushId.equals(meta.pushId)) return false;
        if (!dataType.equals(meta.dataType)) return false;
        if (!custom.equals(meta.custom)) return false;
        if (!pushChannel.equals(meta.pushChannel)) return false;
        if (!batchId.equals(meta.batchId)) return false;
        return pushSource.equals(meta.pushSource);
    }

    public String getBatchId() {
        return batchId;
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

    public String getPushSource() {
        return pushSource;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields in the same order as equals with multiplier 31, so
        // instances that are equal hash equally.
        int result = pushId.hashCode();
        result = 31 * result + dataType.hashCode();
        result = 31 * result + custom.hashCode();
        result = 31 * result + pushChannel.hashCode();
        result = 31 * result + batchId.hashCode();
        result = 31 * result + pushSource.hashCode();
        return result;
    }

    /**
     * Checks five fields; custom is left out because the constructor replaces a null custom with
     * "".
     */
    public boolean isValid() {
        return pushId != null && dataType != null && pushChannel != null
                && batchId != null && pushSource != null;
    }

    @Override
    public Map<String, Object> toDPMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("push_id", pushId);
        map.put("data_type", dataType);
        map.put("custom", custom);
        map.put("push_channel", pushChannel);
        map.put("batch_id", batchId);
        map.put("push_source", pushSource);
        return map;
    }
}
