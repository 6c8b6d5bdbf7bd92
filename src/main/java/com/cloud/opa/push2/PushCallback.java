/*
 * Receives a push channel together with the token it currently reports.
 */
package com.cloud.opa.push2;

import com.fenreto.e.Channel;

public interface PushCallback {
    void onPushToken(Channel channel, String token);
}
