// Stand-in for the unpublished "compat service" library (no Maven artifact, deps.md section 2).
// Written by helper "sdk" for com/fenreto/s/ABTestService: a Service that hands each start intent
// to onGetIntent.
package com.compat.service.v2;

import android.app.Service;
import android.content.Intent;

public abstract class CompatServiceV2 extends Service {

    public abstract void onGetIntent(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onGetIntent(intent);
        return START_NOT_STICKY;
    }
}
