/*
 * Sends INFO-level lines to TPLog.write, tagged with the given class's simple name.
 */
package com.daltedex.base.tplog;

import android.util.Log;

/** TPLog lines tagged by the calling class. */
public final class TPLogger {

    private TPLogger() {
    }

    public static void log(Class<?> cls, String msg) {
        TPLog.write(null, 1, Log.INFO, cls.getSimpleName(), msg);
    }

    public static void logFormat(Class<?> cls, String format, Object[] args) {
        // Null or empty args leave format unformatted, and a malformed pattern is logged as
        // written.
        TPLog.write(null, 1, Log.INFO, cls.getSimpleName(), format, args);
    }
}
