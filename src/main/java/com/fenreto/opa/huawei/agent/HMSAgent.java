package com.fenreto.opa.huawei.agent;

import android.app.Activity;
import android.app.Application;

import com.fenreto.opa.huawei.agent.common.handler.ConnectHandler;
import com.fenreto.opa.huawei.agent.push.handler.EnableReceiveNormalMsgHandler;
import com.fenreto.opa.huawei.agent.push.handler.EnableReceiveNotifyMsgHandler;

/**
 * Entry to Huawei push. The HMS SDK is not in this build (not served), so every call answers
 * NO_HMS; PushChannels/VendorDetector keep the Huawei channel off on other devices anyway.
 */
public final class HMSAgent {

    /** Result code: Huawei Mobile Services are not available. */
    public static final int NO_HMS = -1005;

    private static Application application;

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        application = app;
        return false;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        if (handler != null) handler.onConnect(NO_HMS);
    }

    public static final class Push {
        private Push() {
        }

        public static void enableReceiveNormalMsg(boolean enable, EnableReceiveNormalMsgHandler handler) {
            if (handler != null) handler.onResult(NO_HMS);
        }

        public static void enableReceiveNotifyMsg(boolean enable, EnableReceiveNotifyMsgHandler handler) {
            if (handler != null) handler.onResult(NO_HMS);
        }
    }
}
