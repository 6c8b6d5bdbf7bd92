/*
 * Holds whether the privacy policy was accepted in one static flag, read and written through the
 * singleton instance. Nothing saves the flag, so it starts false in each new process.
 */
package com.garsalia.components.info.util;

/**
 * 是否同意隐私权政策，每次启动有效
 */
public final class ConsentHolder {

    /**
     * This field is static, so any ConsentHolder reads and writes this one value.
     */
    private static boolean consented = false;

    private ConsentHolder() {
    }

    public final boolean isConsented() {
        return consented;
    }

    public final void setConsented(boolean consented) {
        ConsentHolder.consented = consented;
    }

    public static final ConsentHolder instance = new ConsentHolder();
}
