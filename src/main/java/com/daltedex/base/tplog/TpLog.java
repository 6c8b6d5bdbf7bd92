package com.daltedex.base.tplog;

import android.util.Log;

/** Warning and error lines of TPLog, tagged by the calling class. */
public final class TpLog {

    private TpLog() {
    }

    public static void warn(Class<?> cls, String msg) {
        TPLog.write(null, 1, Log.WARN, cls.getSimpleName(), msg);
    }

    public static void error(Class<?> cls, String format, Object[] args) {
        TPLog.write(null, 1, Log.ERROR, cls.getSimpleName(), format, args);
    }
}
