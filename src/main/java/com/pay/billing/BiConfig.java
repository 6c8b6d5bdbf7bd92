/*
 * Tuning values for the billing kit with fixed defaults and read-only accessors; BillingKit.init
 * creates a new instance when none is passed.
 */
package com.pay.billing;

public class BiConfig {
    private boolean enabled = true;

    private int maxCount = 1000;

    private long cacheTime = 3600;

    private long shortInterval = 120;
    private long mediumInterval = 120;
    private long longInterval = 1800;

    private int retryTimes = 3;

    public long getShortInterval() {
        return shortInterval;
    }

    public long getMediumInterval() {
        return mediumInterval;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public long getLongInterval() {
        return longInterval;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only maxCount is checked; BillingKit.init rejects a supplied config when this is false, and
     * BiPurchaseRecord.isValid compares retry counts against maxCount.
     */
    public boolean isValid() {
        return maxCount > 0;
    }
}
