/*
 * Receives the result code of HMSAgent.Push.enableReceiveNormalMsg; here it is NO_HMS.
 */
package com.fenreto.opa.huawei.agent.push.handler;

public interface EnableReceiveNormalMsgHandler {
    void onResult(int rst);
}
