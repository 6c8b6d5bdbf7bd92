/*
 * Returns fixed values for every field: a null Context, the time string 1970-01-01 00:00:00, the
 * code 000000 and the name unknown.
 */
package com.daltedex.library.core2;

import android.content.Context;

public class DefaultDeviceInfoProvider implements DeviceInfoProvider {

    @Override
    public Context getContext() {
        return null;
    }

    @Override
    public String getTime() {
        return "1970-01-01 00:00:00";
    }

    @Override
    public String getCode() {
        return "000000";
    }

    @Override
    public String getName() {
        return "unknown";
    }
}
