/*
 * Declares the device details the app reads: context, time, code and name.
 */
package com.daltedex.library.core2;

import android.content.Context;

public interface DeviceInfoProvider {

    Context getContext();

    String getTime();

    String getCode();

    String getName();

}
