/*
 * Payload that reports a push task's stage and status, with optional status info, the task
 * metadata and a new app-info object. toMap flattens it into one map in a fixed order: base
 * payload entries first, then stage and status, then info if set, then the task's and the app's
 * own entries. Because of that order, a later key with the same name overwrites an earlier one.
 * isValid checks the required parts, getKey builds a key from the inherited timestamp and the push
 * id, and equals and hashCode compare all fields on top of the base.
 */
package com.cloud.opa.request;

import androidx.annotation.NonNull;

import com.cloud.basic.log.SdkLog;
import com.cloud.opa.payload.AppInfo;
import com.cloud.opa.payload.RequestPayload;
import com.google.gson.annotations.SerializedName;
import com.fenreto.e.PushStage;
import com.fenreto.s.PushMeta;

import java.util.Map;

public final class PushStatusRequest extends RequestPayload {
    @SerializedName("push_stage")
    private String pushStage;
    @SerializedName("push_status")
    private String pushStatus;
    @SerializedName("status_info")
    private String statusInfo;
    @SerializedName("task")
    private PushMeta task;
    @SerializedName("app")
    private AppInfo app;

    public PushStatusRequest(@NonNull PushStage stage, @NonNull String pushStatus, String statusInfo, @NonNull PushMeta task) {
        // Only the enum constant's name is kept, so the stage is sent as that text.
        pushStage = stage.name();
        this.pushStatus = pushStatus;
        this.statusInfo = statusInfo;
        this.task = task;
        app = new AppInfo();
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("push_stage", pushStage);
        map.put("push_status", pushStatus);
        // Null info is left out of the map rather than stored as a null value.
        if (statusInfo != null) map.put("status_info", statusInfo);
        map.putAll(task.toDPMap());
        map.putAll(app.toDPMap());

        // Logs the whole map at warn level on every call.
        SdkLog.warn(PushStatusRequest.class.getSimpleName(), "toDPMap: " + map);
        return map;
    }

    public boolean isValid() {
        // The null check on task runs before task.isValid, so a missing task returns false instead
        // of throwing.
        return pushStage != null && pushStatus != null && task != null && task.isValid();
    }

    public String getKey() {
        // Needs a non-null task and push id. The key is the timestamp, a hash sign, then the push
        // id's hash code, as in 1000#42. Distinct ids can share a hash code, so keys can match
        // within one timestamp.
        return timestamp + "#" + task.getPushId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PushStatusRequest)) return false;
        if (!super.equals(o)) return false;

        PushStatusRequest request = (PushStatusRequest) o;

        if (!pushStage.equals(request.pushStage)) return false;
        if (!pushStatus.equals(request.pushStatus)) return false;
        if (statusInfo != null ? !statusInfo.equals(request.statusInfo) : request.statusInfo != null) return false;
        if (!task.equals(request.task)) return false;
        return app.equals(request.app);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + pushStage.hashCode();
        result = 31 * result + pushStatus.hashCode();
        result = 31 * result + (statusInfo != null ? statusInfo.hashCode() : 0);
        result = 31 * result + task.hashCode();
        result = 31 * result + app.hashCode();
        return result;
    }
}
