/*
 * Pairs each material error with a numeric code and a readable name. getErrorCode and getErrorName
 * return these values.
 */
package com.gardavio.android.armada.api;

public enum MaterialErrorCode {
    N(0, "ERROR_CODE_NONE"),
    NT(1, "ERROR_CODE_NETWORK"),
    MM(2, "ERROR_CODE_MEMORY"),
    TU(3, "ERROR_CODE_NO_TU"),
    CFG(4, "ERROR_CODE_CONFIG"),
    NF(5, "ERROR_CODE_NO_FILL"),
    FBD(6, "ERROR_CODE_FORBID"),
    SO(7,  "ERROR_CODE_SCREEN_OFF"),
    DL(8, "ERROR_CODE_DEVICE_LOCKED"),
    OS(9, "ERROR_CODE_OUTSIDE"),
    SF(10, "ERROR_CODE_SHOW_FAIL"),
    /**
     * No constant has code 11 or 12. From this constant on, the code differs from the ordinal, for
     * example code 13 against ordinal 11.
     */
    IT(13, "ERROR_CODE_INVALID_TEMPLATE"),
    SEQ(14, "ERROR_CODE_SEQUENCE"),
    DMS(15, "ERROR_CODE_DISABLE_MONETIZATION_STRATEGY"),
    ;
    private final int errorCode;
    private final String errorName;
    MaterialErrorCode(int code, String name) {
        this.errorCode = code;
        this.errorName = name;
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorName() {
        return errorName;
    }

}
