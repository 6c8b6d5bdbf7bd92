/*
 * Purchase built directly from raw purchase JSON and its signature; malformed JSON throws
 * JSONException.
 */
package com.pay.billing.bean;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

public class BiPurchaseInfo extends Purchase {


    public BiPurchaseInfo(String purchaseInfo, String signature) throws JSONException {
        super(purchaseInfo, signature);
    }
}
