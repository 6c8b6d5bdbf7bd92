/*
 * Connects the app to the HMS push agent and receives its callbacks as a HuaweiPushReceiver
 * callback. attach must run before start, because start reads the stored context and does nothing
 * when it is null. register takes no part, and the App ID and key it receives are dropped.
 * getPushToken returns the pushToken field, which starts empty.
 */
package com.cloud.opa.push2;

import android.app.Application;
import android.content.Context;

import com.cloud.basic.log.SdkLog;
import com.cloud.opa.push.ProcessUtil;
import com.fenreto.opa.huawei.HuaweiPushReceiver;
import com.fenreto.opa.huawei.agent.HMSAgent;
import com.fenreto.opa.huawei.agent.common.handler.ConnectHandler;
import com.fenreto.opa.huawei.agent.push.handler.EnableReceiveNormalMsgHandler;
import com.fenreto.opa.huawei.agent.push.handler.EnableReceiveNotifyMsgHandler;

public class HuaweiPushChannel implements PushChannel, HuaweiPushReceiver.IPushCallback {
    private static final String TAG = HuaweiPushChannel.class.getSimpleName();
    private String pushToken = "";
    private Context context;

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        Context context = this.context;
        // Setup runs only in the main process and only when the application context is an
        // Application, since HMSAgent.init is given one.
        if (context != null
        && context.getApplicationContext() instanceof Application
        && ProcessUtil.isMainProcess(context)) {
            HMSAgent.init((Application) context.getApplicationContext());
            HuaweiPushReceiver.registerPushCallback(this);
            SdkLog.warn(TAG, "registerPushCallback: done");

            // Connect and the two enable requests report result codes that are ignored here, so a
            // failed connection is not retried by this class.
            HMSAgent.connect(null, new ConnectHandler() {
                @Override
                public void onConnect(int i) {

                }
            });
            SdkLog.warn(TAG, "connect: done");
            HMSAgent.Push.enableReceiveNormalMsg(true, new EnableReceiveNormalMsgHandler() {
                @Override
                public void onResult(int i) {
                }
            });

            HMSAgent.Push.enableReceiveNotifyMsg(true, new EnableReceiveNotifyMsgHandler() {
                @Override
                public void onResult(int i) {
                }
            });
            SdkLog.warn(TAG, "started");
        }
    }

    @Override
    public String getPushToken() {
        return pushToken;
    }

    @Override
    public void register(String appID, String appKey, PushCallback callback) {
        ///////////////////////////////////////////////////////////////////////
        // 不需要appId和appKey.
        ///////////////////////////////////////////////////////////////////////
    }


}
