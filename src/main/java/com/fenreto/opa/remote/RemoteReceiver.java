package com.fenreto.opa.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Network change, unlock and idle-mode change: chances for the service to pull new pushes. */
public class RemoteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RemoteSystem.getInstance().tryUpdatePullData();
    }
}
