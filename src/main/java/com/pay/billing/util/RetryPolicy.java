package com.pay.billing.util;

/** Which failed uploads are worth another try: no answer, timeouts, throttling and server errors. */
public final class RetryPolicy {
    private RetryPolicy() {
    }

    public static boolean shouldRetry(int httpCode) {
        return httpCode <= 0 || httpCode == 408 || httpCode == 429 || httpCode >= 500;
    }
}
