/*
 * Serializable purchase snapshot copied from a Play Billing Purchase or from another BiPurchase,
 * with helpers that judge it by order id and purchase state.
 */
package com.pay.billing.bean;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BiPurchase implements Serializable {

    private String orderId;

    private long purchaseTime;

    private String purchaseToken;

    private String productId;

    private boolean autoRenewing;

    private int purchaseState;

    /**
     * Filled only by setMcc or copyFrom(BiPurchase); copying from a Purchase leaves it as it was.
     */
    private int mcc;

    public BiPurchase() {

    }


    public BiPurchase(Purchase purchase) {
        copyFrom(purchase);

    }


    public int getMcc() {
        return mcc;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }


    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Only state 0 counts; since purchaseState starts at 0, a bean built empty or from a Purchase
     * with no original JSON also reports paid.
     */
    public boolean isPaid() {
        return purchaseState == 0;
    }

    /**
     * Valid means a non-null, non-empty order id.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(orderId);
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * Takes only the first product id and throws if the product list is empty. purchaseState comes
     * from the original JSON's purchaseState key, -1 when the key is absent; when the JSON is
     * empty or unparsable the earlier value stays and the parse error is only printed.
     */
    public void copyFrom(Purchase purchase) {
        this.orderId = purchase.getOrderId();
        this.purchaseTime = purchase.getPurchaseTime();
        this.purchaseToken = purchase.getPurchaseToken();
        this.productId = purchase.getProducts().get(0);
        this.autoRenewing = purchase.isAutoRenewing();
        if (!TextUtils.isEmpty(purchase.getOriginalJson())) {
            try {
                JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                this.purchaseState = jsonObject.optInt("purchaseState", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies all seven fields, including mcc, field by field.
     */
    public void copyFrom(BiPurchase biPurchase) {
        this.orderId = biPurchase.getOrderId();
        this.purchaseTime = biPurchase.getPurchaseTime();
        this.purchaseToken = biPurchase.getPurchaseToken();
        this.productId = biPurchase.getProductId();
        this.autoRenewing = biPurchase.isAutoRenewing();
        this.purchaseState = biPurchase.getPurchaseState();
        this.mcc = biPurchase.getMcc();
    }
}
