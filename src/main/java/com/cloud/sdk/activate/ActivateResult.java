/*
 * Holds one activation outcome in public final fields with matching getters. fromError builds a
 * failure with no token.
 */
package com.cloud.sdk.activate;

/** Outcome of an activation: errorCode 0 with the server's token, or an error code and message. */
public class ActivateResult {
    /**
     * fromError always uses this code and leaves the token null, so read the token only when
     * errorCode is 0.
     */
    public static final int ERROR_LOCAL = -1;

    public final int errorCode;
    public final String token;
    public final String errorMessage;

    public ActivateResult(int errorCode, String token, String errorMessage) {
        this.errorCode = errorCode;
        this.token = token;
        this.errorMessage = errorMessage;
    }

    public static ActivateResult fromError(String message) {
        return new ActivateResult(ERROR_LOCAL, null, message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getToken() {
        return token;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
