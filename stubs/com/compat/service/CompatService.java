// Stand-in for the com.compat.service helper library, which no public registry serves.
package com.compat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that stays running once started (restarted by the system if killed). */
public class CompatService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
