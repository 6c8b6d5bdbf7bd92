/*
 * Turns the RemoteService component back on through the package manager when it has been switched
 * off, so a later bind can reach it; prepare is the only entry point and keeps no state.
 */
package com.fenreto.opa.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.cloud.basic.log.SdkLog;

/** Makes sure the push service component is enabled before the client binds to it. */
final class ServiceLauncher {

    private ServiceLauncher() {
    }

    static void prepare(Context context, String tag) {
        ComponentName component = new ComponentName(context, RemoteService.class);
        PackageManager pm = context.getPackageManager();
        try {
            // Only the explicit disabled state is changed, and DONT_KILL_APP leaves the running
            // process alive.
            if (pm.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (RuntimeException e) {
            // Package manager failures are logged under the caller's tag and swallowed, so prepare
            // does not throw them.
            SdkLog.warn(tag, "prepare: " + e.getMessage());
        }
    }
}
