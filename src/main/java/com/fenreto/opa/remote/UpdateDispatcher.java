/*
 * Relays update requests through its own HandlerThread: code 1 becomes a normal pull request and
 * code 2 a forced one on the manager's PullHandler, while third-party data goes straight to that
 * handler as code 3001 without passing through this thread.
 */
package com.fenreto.opa.remote;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cloud.basic.log.SdkLog;
import com.cloud.push.OpaManager;

class UpdateDispatcher {

    private static String TAG = "g";
    private static HandlerThread thread = new HandlerThread(TAG);


    static {
        // Started in the static initializer so the looper exists when an instance's handler field
        // calls getLooper.
        thread.start();
    }




    private Handler handler = new Handler(thread.getLooper()) {

        @Override
        public void handleMessage(Message msg) {
            SdkLog.warn(TAG, "handleMessage: msg:" + msg);

            switch (msg.what) {
                case 1:
                    runDataUpdate();
                    break;
                case 2:
                    forceUpdate();
                    break;
                default:
                break;
            }

            super.handleMessage(msg);
        }
    };

    static String getTag() {
        return TAG;
    }

    private void forceUpdate() {
        com.fenreto.opa.remote.OpaManager.getInstance().requestForceUpdate();
    }

    private void runDataUpdate() {
        SdkLog.warn(TAG, "runDataUpdate");

        com.fenreto.opa.remote.OpaManager.getInstance().requestDataUpdate();
    }

    void requestUpdate() {
        handler.sendEmptyMessage(1);
    }

    void processThirdPartyData(String data) {
        Message msg = new Message();
        msg.obj = data;
        msg.what = 3001;
        // The user id is only logged; the message carries just the raw data string.
        String userid = OpaManager.getRecorder().getUserId();
        SdkLog.warn(TAG, "processThirdPartyData: userid:" + userid);

        com.fenreto.opa.remote.OpaManager.getInstance().getHandler().sendMessage(msg);
    }
}
