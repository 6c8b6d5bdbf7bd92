package com.pay.billing.manager.listener;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/** Told of the product details a query returned (response code, details or null). */
public interface SkuDetailsListener {
    default void onSkuDetailsResult(int code, List<ProductDetails> details) {
        onProductDetailsResponse(code, details);
    }

    void onProductDetailsResponse(int code, List<ProductDetails> details);
}
