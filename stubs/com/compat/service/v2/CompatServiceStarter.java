// Stand-in for the unpublished "compat service" library (no Maven artifact, deps.md section 2).
// Written by helper "sdk" for com/cloud/sdk/abtest: starts a service with the given intent.
package com.compat.service.v2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public final class CompatServiceStarter {
    private static final CompatServiceStarter INSTANCE = new CompatServiceStarter();

    private CompatServiceStarter() {
    }

    public static CompatServiceStarter getInstance() {
        return INSTANCE;
    }

    /** Starts serviceClass with a copy of intent; false when the system refuses (background limits). */
    public boolean startService(Context context, Class<? extends Service> serviceClass, Intent intent) {
        Intent start = intent == null ? new Intent() : new Intent(intent);
        start.setClass(context, serviceClass);
        try {
            return context.startService(start) != null;
        } catch (IllegalStateException | SecurityException e) {
            return false;
        }
    }
}
