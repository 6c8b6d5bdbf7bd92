/*
 * Registers the app with the MiPush client using the App ID and key passed to register. The caller
 * must call attach and register before start, and start only acts in the main process. The
 * callback passed to register is not kept.
 */
package com.cloud.opa.push2;

import android.content.Context;

import com.cloud.basic.log.SdkLog;
import com.cloud.opa.push.ProcessUtil;
import com.fenreto.opa.xiaomi.IXiaomiPushCallback;
import com.fenreto.opa.xiaomi.MiPushClientWrapper;

public class XiaomiPushChannel implements PushChannel, IXiaomiPushCallback {
    private static final String TAG = XiaomiPushChannel.class.getSimpleName();
    private String pushToken = "";
    private Context context;
    private String appId;
    private String appKey;

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        Context context = this.context;
        if (ProcessUtil.isMainProcess(context)) {
            MiPushClientWrapper.registerPushCallback(this);

            String appId = this.appId;
            String appKey = this.appKey;
            // The push callback is already registered at this point, so a missing App ID or key
            // skips only the registerPush call.
            if (appId == null || appKey == null) {
                return;
            }

            SdkLog.warn(TAG, "startXiaomiPushService: appId:" + appId);
            MiPushClientWrapper.registerPush(context, appId, appKey);
            SdkLog.warn(TAG, "register: done");
        }
    }

    @Override
    public String getPushToken() {
        return pushToken;
    }

    @Override
    public void register(String appId, String appKey, PushCallback callback) {
        this.appId = appId;
        this.appKey = appKey;
    }


}
