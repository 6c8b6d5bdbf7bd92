/*
 * Writes info-level Android logs only while the current host reports itself enabled.
 */
package com.daltedex.diagnose.upgrade;

import android.util.Log;

class DiagnoseLog {

    static void log(String tag, String info) {
        if (DiagnoseReporter.host.isEnabled()) {
            Log.i(tag, info);
        }
    }
}
