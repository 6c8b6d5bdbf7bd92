package com.cloud.sdk.abtest;

/** Outcome of one request to the A/B server: HTTP status, server result code and message. */
class BaseResult {
    /** HTTP status of the answer (-1 when none came). */
    int httpResultCode = -1;
    /** The same status, under the name the results' toString use. */
    int httpResponseCode = -1;
    int resultCode = -1;
    String errorMessage;
    /** Server asked, and the device's network type at the time. */
    final String serverAddress;
    final int networkType;

    BaseResult(String serverAddress, int networkType) {
        this.serverAddress = serverAddress;
        this.networkType = networkType;
    }

    void setResult(int responseCode, int result, String message) {
        this.httpResultCode = responseCode;
        this.httpResponseCode = responseCode;
        this.resultCode = result;
        this.errorMessage = message;
    }
}
