package com.pay.billing.manager;

import com.pay.billing.bean.BiPurchaseRecord;
import com.pay.billing.net.UploadCallback;

/**
 * Record uploader whose responsibility is notify payment result to server.
 *
 */
interface RecordUploader {
    /**
     * Implementations report the outcome of the upload through callback.
     */
    void upload(BiPurchaseRecord record, UploadCallback callback);
}
