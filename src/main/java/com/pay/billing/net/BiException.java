package com.pay.billing.net;

/**
 * A failed upload: the server's error code (from its JSON answer, or -1) and the HTTP status
 * (0 when no answer came).
 */
public class BiException extends Exception {
    private final int errorCode;
    private final int httpStateErrorCode;

    public BiException(int errorCode, int httpStateErrorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpStateErrorCode = httpStateErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpStateErrorCode() {
        return httpStateErrorCode;
    }
}
