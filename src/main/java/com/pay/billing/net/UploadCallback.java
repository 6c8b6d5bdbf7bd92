package com.pay.billing.net;

/** Result of one upload to the billing server. */
public interface UploadCallback {
    void onSuccess();

    void onFailure(BiException exception);
}
