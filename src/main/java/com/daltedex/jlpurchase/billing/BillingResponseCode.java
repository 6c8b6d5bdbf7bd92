/*
 * Wraps an integer billing result code and turns it into a readable name through a fixed switch;
 * the code is set once at construction, and getName looks it up again on each call.
 */
package com.daltedex.jlpurchase.billing;

public final class BillingResponseCode {

    private final int code;

    public BillingResponseCode(int code) {
        this.code = code;
    }

    /**
     * BillingResponseCode to name mapping
     *
     * @return Transaction code name
     */
    public final String getName() {
        return codeToName(code);
    }

    private final String codeToName(int code) {
        switch (code) {
            case -1:
                return "SERVICE_DISCONNECTED";
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            // Any value outside -2 through 8, such as 9 or -3, lands here and yields UNKNOWN
            // rather than an exception.
            default:
                return "UNKNOWN";
        }
    }
}
