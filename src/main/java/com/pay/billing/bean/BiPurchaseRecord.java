/*
 * Purchase record extended with price and product details copied from a SkuDetailsBean, plus a
 * retry counter that limits its validity; it serializes itself to JSON through JsonUtil.
 */
package com.pay.billing.bean;

import android.text.TextUtils;

import com.pay.billing.BillingEnvironment;
import com.pay.billing.util.JsonUtil;

import java.io.IOException;
import java.math.BigDecimal;

public class BiPurchaseRecord extends BiPurchase {

    private String price;

    private long priceAmountMicros;

    private String priceCurrencyCode;

    private String skuType;

    private String productName;

    /**
     * Set only through setUpdateTimeMills; nothing in this class stamps it.
     */
    private long updateTimeMills;

    private int tryTimes = 0;

    /**
     * Divides micros by a million, rounds half-up to two places and prints the double: 1990000
     * gives "1.99", 1234567 gives "1.23", and 2000000 gives "2.0".
     */
    public String getPriceValue() {
        return "" + new BigDecimal(priceAmountMicros / 1000000.00d)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }


    public BiPurchaseRecord() {

    }


    public String buildJsonStr() throws IOException {
        return JsonUtil.toJson(this);
    }

    public void copyFrom(SkuDetailsBean detailsBean) {
        this.price = detailsBean.getPrice();
        this.priceAmountMicros = detailsBean.getPriceAmountMicros();
        this.priceCurrencyCode = detailsBean.getPriceCurrencyCode();
        this.skuType = detailsBean.getType();
        // productName receives the bean's product id.
        this.productName = detailsBean.getProductId();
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

    public String getProductName() {
        return productName;
    }

    public String getSkuType() {
        return skuType;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    public long getUpdateTimeMills() {
        return updateTimeMills;
    }

    public void increaseTryTimes() {
        this.tryTimes++;
    }

    /**
     * True only for the sku type string subs.
     */
    public boolean isSubscribed() {
        return TextUtils.equals(skuType, "subs");
    }

    /**
     * Also needs tryTimes below the config's maxCount, so BillingKit.init must have set a config
     * first; with the default of 1000, a record turns invalid after its 1000th increaseTryTimes.
     */
    @Override
    public boolean isValid() {
        return super.isValid() && tryTimes < BillingEnvironment.getInstance().getConfig().getMaxCount();
    }


    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }

    public void setTryTimes(int tryTimes) {
        this.tryTimes = tryTimes;
    }

    public void setUpdateTimeMills(long updateTimeMills) {
        this.updateTimeMills = updateTimeMills;
    }


}
