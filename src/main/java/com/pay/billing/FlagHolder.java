/*
 * Process-wide boolean flag, false at start, read and written atomically from any thread.
 */
package com.pay.billing;

import java.util.concurrent.atomic.AtomicBoolean;

public class FlagHolder {
    private static AtomicBoolean flag = new AtomicBoolean(false);

    public static boolean isFlag() {
        return flag.get();
    }

    public static void setFlag(boolean flag) {
        FlagHolder.flag.set(flag);
    }
}
