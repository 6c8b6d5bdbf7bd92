/*
 * Receives the result code of HMSAgent.Push.enableReceiveNotifyMsg; here it is NO_HMS.
 */
package com.fenreto.opa.huawei.agent.push.handler;

public interface EnableReceiveNotifyMsgHandler {
    void onResult(int rst);
}
