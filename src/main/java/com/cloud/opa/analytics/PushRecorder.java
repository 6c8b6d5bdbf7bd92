/*
 * Records a received push. It builds a PushStatusRequest at stage PushStage.REC, queues it on
 * DataPointQueue for delayed sending, and reports its map as "usage_opa_push" through the
 * recorder's track. Nothing happens while the recorder is not real.
 */
package com.cloud.opa.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cloud.basic.log.SdkLog;
import com.cloud.push.OpaManager;
import com.cloud.opa.request.PushStatusRequest;
import com.fenreto.e.PushStage;
import com.fenreto.i.Rec;
import com.fenreto.s.PushMeta;

import java.util.Map;

public class PushRecorder {

    private static final String TAG = "e";
    public static void recordPush(@NonNull Rec rec, @Nullable Rec.Info info, PushMeta pushMeta) {
        if (!OpaManager.isRecorderReal()) {
            return;
        }

        // A missing info is passed to the request as null content.
        PushStatusRequest request = new PushStatusRequest(PushStage.REC, rec.getContent(),
                info == null ? null : info.getContent(), pushMeta);

        DataPointQueue.getInstance().schedule(request);
        recordUsage(request.toMap());
    }

    public static void recordUsage(Map<String, Object> map) {
        // Any exception from logging or track is caught and logged at debug level, so recordUsage
        // itself does not throw.
        try {
            SdkLog.warn(TAG, "record: request.map: " + map);
            OpaManager.getRecorder().track("usage_opa_push", "opa_push", map);
        } catch (Exception e) {
            SdkLog.debug(TAG, "record exception: " + e.toString());
        }
    }
}
