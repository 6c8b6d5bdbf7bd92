package com.cloud.opa.push2;

import android.content.Context;

/**
 * 推送服务的注册类，提供注册 绑定token值 开启服务接口
 */

public interface PushChannel {

    /**
     * register channel with app id/key
     */
    void register(String appId, String appKey, PushCallback callback);

    /**
     * The shown channels read this context in start, so attach must come first.
     */
    void attach(Context context);

    void start();//启动推送服务

    String getPushToken();



}
