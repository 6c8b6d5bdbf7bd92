package com.fenreto.opa.huawei.agent.common.handler;

/** Result of HMSAgent.connect: 0 on success, else an HMS error code. */
public interface ConnectHandler {
    void onConnect(int rst);
}
