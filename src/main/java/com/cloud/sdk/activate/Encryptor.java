/*
 * Reports whether the device has an active, connected network, as a guard before activation
 * requests.
 */
package com.cloud.sdk.activate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Guards of the activation transport. */
public final class Encryptor {
    private Encryptor() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
