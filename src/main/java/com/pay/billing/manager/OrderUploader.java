/*
 * Sends one purchase record to the payment server as a POST to the order endpoint under the pay
 * URL, and reports the attempt and its outcome as analytics events through DpRecorder. The request
 * body is a flat parameter map built from the record. The same fields are rebuilt in each result
 * handler so that the success and failure events carry them, with the error code added on failure.
 * The caller's callback is told the result before the matching event is tracked.
 */
package com.pay.billing.manager;

import com.pay.billing.analytics.DpRecorder;
import com.pay.billing.bean.BiPurchaseRecord;
import com.pay.billing.net.ApiClient;
import com.pay.billing.net.BiException;
import com.pay.billing.net.UploadCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * A uploader implementation which will upload record with parameters.
 */
class OrderUploader extends ApiClient implements RecordUploader {

    @Override
    public void upload(final BiPurchaseRecord record, final UploadCallback callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("order_id", record.getOrderId());
        params.put("product_id", record.getProductId());
        // Price and mcc are sent as strings by concatenating them with an empty string, while the
        // subscribed flag stays a boolean.
        params.put("goods_price", "" + record.getPriceValue());
        params.put("price_locale", record.getPriceCurrencyCode());
        params.put("mcc", "" + record.getMcc());
        params.put("pay_type", "PlayStore");
        params.put("purchase_token", record.getPurchaseToken());
        params.put("subscribed", record.isSubscribed());

        Request.Builder builder = newRequestBuilder(getPayUrl() + "/order/v2", null);
        builder.post(buildBody(params));

        // This is tracked before execute is called, so the event is recorded for every attempt
        // whether or not the request later succeeds.
        DpRecorder.getInstance().track("mwk_purchase_sendto_server");

        this.execute(builder.build(), new UploadCallback() {
            @Override
            public void onSuccess() {

                callback.onSuccess();

                Map<String, Object> params = new HashMap<>();
                params.put("order_id", record.getOrderId());
                params.put("product_id", record.getProductId());
                params.put("goods_price", "" + record.getPriceValue());
                params.put("price_locale", record.getPriceCurrencyCode());
                params.put("mcc", "" + record.getMcc());
                params.put("pay_type", "PlayStore");
                params.put("purchase_token", record.getPurchaseToken());
                params.put("subscribed", record.isSubscribed());

                DpRecorder.getInstance().trackWithParams("mwk_purchase_sendto_server_success", params);
            }

            @Override
            public void onFailure(BiException exception) {

                callback.onFailure(exception);

                Map<String, Object> params = new HashMap<>();
                params.put("order_id", record.getOrderId());
                params.put("product_id", record.getProductId());
                params.put("goods_price", "" + record.getPriceValue());
                params.put("price_locale", record.getPriceCurrencyCode());
                params.put("mcc", "" + record.getMcc());
                params.put("pay_type", "PlayStore");
                params.put("purchase_token", record.getPurchaseToken());
                params.put("subscribed", record.isSubscribed());
                // On failure, the error code from the exception is sent under the key record.
                params.put("record", exception.getErrorCode());

                DpRecorder.getInstance().trackWithParams("mwk_purchase_sendto_server_fail", params);
            }
        });
    }


    /**
     * Appends the pay path to the base URL from ApiClient; the upload endpoint is this URL plus
     * /order/v2.
     */
    public String getPayUrl() {
        return getBaseUrl() + "/b/pay";
    }
}
