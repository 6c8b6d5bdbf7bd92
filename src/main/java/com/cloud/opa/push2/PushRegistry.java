/*
 * Starts the push channels the device supports and reports their tokens through a single callback.
 * init builds, attaches, registers and starts each eligible channel, then a Timer thread polls
 * every active channel's token. The callback fires when a channel's token differs from the last
 * one seen or when the account id changed since the previous poll, so the host app gets the token
 * again after an account switch.
 */
package com.cloud.opa.push2;

import android.text.TextUtils;
import android.util.Pair;

import com.cloud.basic.Cloud;
import com.cloud.push.OpaManager;
import com.fenreto.e.Channel;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理并注册推送服务 拉取推送token
 */
public class PushRegistry {

    /**
     * Holds the App ID and key per channel; a channel without an entry here is skipped by init.
     */
    private static Map<Channel, Pair<String, String>> pendingRegistrations = new ConcurrentHashMap<>();//存在键值对 channel通道号-app的信息
    private static Map<Channel, PushChannel> activeChannels = new ConcurrentHashMap<>();//channel号-已启动的pushchannel

    private static PushCallback callback;
    /**
     * A plain HashMap, read and written only inside the Timer task, which runs on the single Timer
     * thread.
     */
    private static      Map<Channel, String> lastTokens    = new HashMap<>();
    private static      Timer                pollTimer;
    private static      String               lastAccountId = null;

    private static void startPolling() {
        if (pollTimer == null) {
            (pollTimer = new Timer()).schedule(new TimerTask() {
                @Override
                public void run() {
                    String accountId = OpaManager.getRecorder().getAccountId();
                    for (Map.Entry<Channel, PushChannel> entry : activeChannels.entrySet()) {
                        if (entry == null) continue;
                        Channel key = entry.getKey();
                        PushChannel item = entry.getValue();

                        String lastToken = lastTokens.get(key);

                        if (item == null) continue;
                        String token = item.getPushToken();
                        // 还没拿到token
                        if (TextUtils.isEmpty(token)) {
                            continue;
                        }

                        //token发生变更，或者account发生变更
                        if ((!TextUtils.equals(accountId, lastAccountId)) ||
                            (!TextUtils.equals(token, lastToken))) {
                            // Example: if the account moves from A to B while the token stays T,
                            // this fires once per channel with a token in that poll; the next poll
                            // sees accountId equal to lastAccountId and stays quiet.
                            callback.onPushToken(key, token);
                        }

                        if (!TextUtils.equals(token, lastToken)) {
                            lastTokens.put(key, token);
                        }

                    }
                    // Updated after the loop so that an account change is reported for every
                    // channel in the same pass.
                    lastAccountId = accountId;
                }
            }, 10_000, 60_000);
        }
    }

    public static void init(PushCallback pushCallback) {
        lastAccountId = OpaManager.getRecorder().getAccountId();
        callback = pushCallback;

        // 注册设备信道能力的pushchannel
        for (Channel channel : Channel.values()) {
            if (!pendingRegistrations.containsKey(channel))
                continue;
            if (!channel.isEnableByDevice())
                continue;
            Pair<String, String> p = pendingRegistrations.get(channel);

            // Order matters: attach supplies the context and register the App ID and key that
            // start reads.
            PushChannel pushChannel = channel.createPush();//从enum中给channel赋值为对应的注册类
            pushChannel.attach(Cloud.getContext().getApplicationContext());//将context传入注册类
            pushChannel.register(p.first, p.second, callback);//传入app信息和回调
            pushChannel.start();//注册类启动了推送服务
            activeChannels.put(channel, pushChannel);//添加channel号-pushchannel的对应关系
        }

        // Polling starts only if at least one channel was started; calling init again adds
        // channels but does not create a second Timer.
        if (!activeChannels.isEmpty()) {
            startPolling();
        }
    }
}
