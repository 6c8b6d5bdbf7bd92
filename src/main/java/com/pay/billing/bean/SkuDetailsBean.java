/*
 * Cached product price details built from Play Billing ProductDetails, with Gson field names for
 * JSON and a fetch time that marks the cache stale.
 */
package com.pay.billing.bean;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.annotations.SerializedName;

public class SkuDetailsBean {

    @SerializedName("productId")
    private String productId;

    @SerializedName("type")
    private String type;

    @SerializedName("price")
    private String price;

    @SerializedName("price_amount_micros")
    private long priceAmountMicros;

    @SerializedName("price_currency_code")
    private String priceCurrencyCode;

    @SerializedName("subscriptionPeriod")
    private String subscriptionPeriod;

    /**
     * Not set by either constructor, so a new bean is expired until setFetchTime is called.
     */
    private long fetchTime;

    public SkuDetailsBean() {

    }

    // Stale when never fetched, fetched "in the future", or older than ten minutes.
    public boolean isExpired() {
        long currentTimeMillis = System.currentTimeMillis();
        // With fetchTime 1000000 and now 1540000, the age is 540000 ms and still fresh; at 1610000
        // the age of 610000 exceeds 600000 and it is stale.
        return fetchTime == 0 || fetchTime > currentTimeMillis || (currentTimeMillis - fetchTime) > 600000;
    }

    public SkuDetailsBean(ProductDetails skuDetails) {
        fillFrom(skuDetails);
    }

    public void fillFrom(ProductDetails skuDetails) {
        this.productId = skuDetails.getProductId();
        this.type = skuDetails.getProductType();
        // One-time products read the single one-time offer and get an empty period.
        if (skuDetails.getProductType().contentEquals("inapp")) {
            this.price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            this.priceAmountMicros = skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            this.priceCurrencyCode = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            this.subscriptionPeriod = "";
        } else {
            // Other types use the first pricing phase of the first subscription offer; if either
            // list is missing or empty, the caught exception leaves the price fields as they were
            // and only clears the period.
            try {
                ProductDetails.PricingPhase priceInfo = skuDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                this.price = priceInfo.getFormattedPrice();
                this.priceAmountMicros = priceInfo.getPriceAmountMicros();
                this.priceCurrencyCode = priceInfo.getPriceCurrencyCode();
                this.subscriptionPeriod = priceInfo.getBillingPeriod();
            } catch (Exception e) {
                this.subscriptionPeriod = "";
            }

        }
    }

    public void setFetchTime(long fetchTime) {
        this.fetchTime = fetchTime;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }
}
